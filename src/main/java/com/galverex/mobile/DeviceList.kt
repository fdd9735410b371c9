/*
 * Shows the displays that pass a filter as keyed rows and runs the rename and orientation flows
 * that their menus start. All flow state lives in MutableState holders created here. These holders
 * and the callbacks go to one DeviceListItem, which draws every row, and the small read and write
 * helpers handle each access in this function. Setting renameTarget opens the rename dialog, whose
 * Save calls onRename. Setting orientationTarget opens the orientation picker. Its Save goes
 * through OrientationSaveButton, and a changed choice opens a second dialog whose Rotate calls
 * onRotate.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.ui.DeviceFilter

/** The orientations a display can be turned to, as the server names them. */
private val ORIENTATIONS = listOf("landscape", "portrait")

/** The orientation as the user reads it; anything but "portrait" counts as landscape. */
fun orientationDisplayLabel(orientation: String?): String =
    if (orientation.equals("portrait", ignoreCase = true)) "Portrait" else "Landscape"

// Small state readers and writers used by the device list's rows and dialogs.
internal fun readMenuFor(state: MutableState<DeviceDto?>): DeviceDto? = state.value
/**
 * Each writer only assigns the value. A Compose state write makes every composable that read it
 * recompose, and that is what opens and closes the dialogs below.
 */
internal fun writeMenuFor(state: MutableState<DeviceDto?>, value: DeviceDto?) { state.value = value }
internal fun writeRenameTarget(state: MutableState<DeviceDto?>, value: DeviceDto?) { state.value = value }
internal fun writeRenameName(state: MutableState<String>, value: String) { state.value = value }
internal fun writeOrientationTarget(state: MutableState<DeviceDto?>, value: DeviceDto?) { state.value = value }
internal fun writePickOrientation(state: MutableState<String>, value: String) { state.value = value }
internal fun readPickOrientation(state: MutableState<String>): String = state.value
internal fun writeShowOrientationSupport(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The displays that pass [filter], one card each, with the rename and orientation dialogs that
 * the cards' menus open. The dialog states are shared by all rows, so one dialog shows at a time.
 */
@Composable
fun DeviceList(
    devices: List<DeviceDto>,
    onDeviceClick: (DeviceDto) -> Unit,
    onRename: (DeviceDto, String) -> Unit,
    onRotate: (DeviceDto, String) -> Unit,
    onSourceSchedule: (DeviceDto) -> Unit,
    filter: DeviceFilter = DeviceFilter.ALL,
) {
    // Here menuFor is handed only to DeviceListItem; this function never reads it.
    val menuFor = remember { mutableStateOf<DeviceDto?>(null) }
    val renameTarget = remember { mutableStateOf<DeviceDto?>(null) }
    // Nothing in this function resets the typed name when the dialog closes.
    val renameName = remember { mutableStateOf("") }
    val orientationTarget = remember { mutableStateOf<DeviceDto?>(null) }
    // The empty start value matches neither orientation, so no radio button is selected until a
    // pick is written.
    val pickOrientation = remember { mutableStateOf("") }
    val showOrientationSupport = remember { mutableStateOf(false) }
    // Built again on each recomposition of DeviceList with the same holders, so every row shares
    // one menu, rename and orientation state.
    val item = DeviceListItem(
        onDeviceClick, menuFor, onSourceSchedule, renameTarget, renameName, orientationTarget, pickOrientation,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Filtering reruns on each recomposition. Keying by id keeps each row's item state with
        // its device when the list is reordered or filtered. Ids must be unique, because
        // LazyColumn rejects duplicate keys.
        itemsIndexed(devices.filter { filter.matches(it) }, key = { _, d -> d.id }) { index, d ->
            with(item) { Content(index, d, Modifier) }
        }
    }

    // A blank name never reaches onRename: Save stays disabled until the field has text.
    renameTarget.value?.let { d ->
        AlertDialog(
            onDismissRequest = { writeRenameTarget(renameTarget, null) },
            title = DeviceListSlots.renameDialogTitle,
            text = {
                OutlinedTextField(
                    value = renameName.value,
                    onValueChange = { writeRenameName(renameName, it) },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeRenameTarget(renameTarget, null)
                        onRename(d, renameName.value)
                    },
                    enabled = renameName.value.isNotBlank(),
                    content = DeviceListSlots.renameSaveText,
                )
            },
            dismissButton = {
                TextButton(onClick = { writeRenameTarget(renameTarget, null) }, content = DeviceListSlots.cancelText)
            },
        )
    }

    // Save sends nothing yet: a changed orientation first asks whether the display supports it.
    orientationTarget.value?.let { d ->
        AlertDialog(
            onDismissRequest = { writeOrientationTarget(orientationTarget, null) },
            title = DeviceListSlots.orientationDialogTitle,
            text = {
                Column {
                    // One row per entry, landscape first, each carrying the server's lowercase
                    // name.
                    ORIENTATIONS.forEach { o ->
                        val selected = readPickOrientation(pickOrientation) == o
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = selected, onClick = { writePickOrientation(pickOrientation, o) })
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onClick makes the button display-only, so a tap anywhere on
                            // the row goes through selectable.
                            RadioButton(selected = selected, onClick = null)
                            Text(orientationDisplayLabel(o), modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                OrientationSaveButton(d, pickOrientation, showOrientationSupport, orientationTarget).Content()
            },
            dismissButton = {
                TextButton(onClick = { writeOrientationTarget(orientationTarget, null) }, content = DeviceListSlots.cancelText)
            },
        )
        // The support dialog sits inside the orientationTarget block, so it can show only while
        // the picker has a target, and it draws over the picker. Its Cancel closes only this
        // dialog and keeps the picker open with its pick.
        if (showOrientationSupport.value) {
            // The label follows the current pick: "portrait" gives "Portrait" and "landscape"
            // gives "Landscape".
            val label = orientationDisplayLabel(readPickOrientation(pickOrientation))
            // Rotate closes both dialogs, then sends the pick as read at click time. So onRotate
            // receives the lowercase server name, not the label.
            AlertDialog(
                onDismissRequest = { writeShowOrientationSupport(showOrientationSupport, false) },
                title = { Text("Turn ${d.name} to $label?") },
                text = { Text("Only turn the picture if the display is mounted in $label and its GalveRex player supports rotation.") },
                confirmButton = {
                    TextButton(onClick = {
                        writeShowOrientationSupport(showOrientationSupport, false)
                        writeOrientationTarget(orientationTarget, null)
                        onRotate(d, readPickOrientation(pickOrientation))
                    }) { Text("Rotate") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { writeShowOrientationSupport(showOrientationSupport, false) },
                        content = DeviceListSlots.cancelText,
                    )
                },
            )
        }
    }
}
