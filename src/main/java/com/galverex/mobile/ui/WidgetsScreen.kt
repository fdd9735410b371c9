/*
 * Shows the corner widgets of one chosen display, lets the user remove them, and offers a form to
 * add a clock or a picture widget. On entry, one effect loads the displays and picks the first one
 * if none is chosen yet. A second effect, keyed on the chosen display id and a reload counter,
 * fetches that display's widgets, so bumping the counter after a successful add or remove fetches
 * the list again. Every failed call writes its message into the shared error state shown at the
 * top of the column. The form's choices live in remembered state and become one AddWidgetRequest
 * when Add is pressed.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.AddWidgetRequest
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DisplayWidgetDto
import com.galverex.mobile.network.WidgetClockDto
import com.galverex.mobile.network.parseApiError
import java.util.TimeZone
import kotlinx.coroutines.launch

/** The four corners a widget can take, with their labels. */
private val CORNER_LABELS = listOf(
    "top-left" to "Top left", "top-right" to "Top right",
    "bottom-left" to "Bottom left", "bottom-right" to "Bottom right",
)

/**
 * The caller owns the checked state and receives each toggle through onChange.
 */
@Composable
private fun OptionSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label, color = Neon.text)
    }
}

/** A display's corner widgets: the ones on screen with Remove, and a form to add a clock or a picture. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WidgetsScreen(onBack: () -> Unit) {
    // Remembered so that recomposition keeps using one client instead of creating a new one each
    // time.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
    var deviceId by remember { mutableStateOf<String?>(null) }
    var widgets by remember { mutableStateOf<List<DisplayWidgetDto>>(emptyList()) }
    // Used only as an effect key: incrementing it restarts the widget fetch for the same display.
    var reload by remember { mutableStateOf(0) }
    // Either "clock" or "picture"; it decides which options the form shows and which request Add
    // builds.
    var kind by remember { mutableStateOf("clock") }
    var position by remember { mutableStateOf("top-right") }
    var hour24 by remember { mutableStateOf(true) }
    var showSeconds by remember { mutableStateOf(false) }
    var showDate by remember { mutableStateOf(true) }
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into the screen. The null check keeps a display that is already chosen.
    // An empty list leaves deviceId null, so the widget effect below does nothing.
    LaunchedEffect(Unit) {
        runCatching { activatedDisplays(api) }
            .onSuccess { devices = it; if (deviceId == null) deviceId = it.firstOrNull()?.id }
            .onFailure { error = it.parseApiError() }
    }
    // Restarts when the chosen display or reload changes, cancelling a fetch still running for the
    // old key. With no display chosen it returns at once and widgets keep their last value. A null
    // data field becomes an empty list.
    LaunchedEffect(deviceId, reload) {
        val id = deviceId ?: return@LaunchedEffect
        runCatching { api.listWidgets(id).data.orEmpty() }
            .onSuccess { widgets = it }
            .onFailure { error = it.parseApiError() }
    }

    Scaffold(topBar = { ControlsTopBar("Widgets", onBack) }, containerColor = Neon.background) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only a passed check on the Add button sets this back to null, so a load or remove
            // error stays shown until then.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The chosen display is shown selected; setOfNotNull gives an empty set while none is
            // chosen.
            DisplayChips(devices, setOfNotNull(deviceId)) { deviceId = it.id }
            Text("On screen", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
            if (widgets.isEmpty()) Text("No widgets on this display.", color = Neon.textDim)
            widgets.forEach { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Maps the stored position to its label, e.g. "bottom-left" becomes "Bottom
                    // left". A position missing from CORNER_LABELS is shown as it is.
                    val corner = CORNER_LABELS.firstOrNull { it.first == w.position }?.second ?: w.position
                    // Every kind other than "clock" is labelled Picture.
                    Text("${if (w.kind == "clock") "Clock" else "Picture"} · $corner", color = Neon.text, modifier = Modifier.weight(1f))
                    // A tap does nothing while no display is chosen. On success, the reload bump
                    // fetches the list again rather than dropping the row locally.
                    TextButton(onClick = {
                        val id = deviceId ?: return@TextButton
                        scope.launch {
                            // w is this row's widget, so the delete targets its id even if the
                            // list is replaced meanwhile.
                            runCatching { api.removeWidget(id, w.id) }
                                .onSuccess { reload++ }
                                .onFailure { error = it.parseApiError() }
                        }
                    }) { Text("Remove") }
                }
            }
            Text("Add a widget", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = kind == "clock", onClick = { kind = "clock" }, label = { Text("Clock") })
                FilterChip(selected = kind == "picture", onClick = { kind = "picture" }, label = { Text("Picture") })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CORNER_LABELS.forEach { (value, label) ->
                    FilterChip(selected = position == value, onClick = { position = value }, label = { Text(label) })
                }
            }
            // The clock options and the URL keep their values while the kind is switched, so
            // switching back shows them again.
            if (kind == "clock") {
                OptionSwitch("24-hour", hour24) { hour24 = it }
                OptionSwitch("Seconds", showSeconds) { showSeconds = it }
                OptionSwitch("Date", showDate) { showDate = it }
            } else {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text("Picture URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val id = deviceId
                    when {
                        // The checks run in order and stop before any request is sent; a display
                        // must be chosen first.
                        id == null -> error = "Pick a display."
                        // isBlank also refuses a URL made only of spaces.
                        kind == "picture" && url.isBlank() -> error = "Enter the picture's URL."
                        else -> {
                            error = null
                            // The clock shows the time of this phone's zone, the display's place.
                            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
                            val request = if (kind == "clock") {
                                // A clock request carries the three switches and the offset, and
                                // no image URL.
                                AddWidgetRequest(kind, position, clock = WidgetClockDto(hour24, showSeconds, showDate, offset))
                            } else {
                                // Trimmed, so spaces typed or pasted around the address are not
                                // sent.
                                AddWidgetRequest(kind, position, imageUrl = url.trim())
                            }
                            // The request is built before launching, so it holds the form's values
                            // at the moment of the tap.
                            scope.launch {
                                // On success only the URL field is emptied; the kind, the corner
                                // and the clock options stay set for another add.
                                runCatching { api.addWidget(id, request) }
                                    .onSuccess { url = ""; reload++ }
                                    .onFailure { error = it.parseApiError() }
                            }
                        }
                    }
                },
            ) { Text("Add widget") }
        }
    }
}
