/*
 * Lists every playlist of the organization and runs the dialogs that change them. The screen holds
 * only dialog state. Loading, the list and the create, rename and delete calls live in
 * AllPlaylistsViewModel, which reloads the list after any change that succeeds. Each dialog stays
 * open while its target or flag is set, and closes only from the view model's success callback. A
 * failed change therefore leaves its dialog open, with the error shown above the list.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.R
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

/** "2 items · 0:18": how many items a playlist holds and how long one round of them plays. */
internal fun formatPlaylistContentSummary(playlist: PlaylistSummaryDto): String {
    // Minutes are not capped at 59: 2 items lasting 78 seconds in all read "2 items · 1:18", and
    // 3725 seconds read "62:05". A single item drops the plural s.
    val n = playlist.itemCount
    val s = playlist.totalDurationSeconds
    return "$n item${if (n == 1) "" else "s"} \u00b7 ${s / 60}:${"%02d".format(s % 60)}"
}

/** What the status icon tells: the displays that play the playlist now, or that none does. */
internal fun playingNotice(name: String, playingOn: List<DeviceDto>): String =
    if (playingOn.isEmpty()) "\"$name\" is not playing on any display."
    else "\"$name\" is playing on ${playingOn.joinToString { it.name }}."

/**
 * Every playlist of the organization, shared ones ("All displays") and each display's, with where
 * each plays; rename, delete, and create a shared one. [createTrigger] opens the create dialog each
 * time it changes; [refreshToken] reloads the list.
 */
@Composable
fun AllPlaylistsScreen(
    embedded: Boolean,
    refreshToken: Int,
    createTrigger: Int,
    onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
) {
    // The factory runs only when this owner has no instance yet, so entries survive recomposition.
    // A reload keeps the old list on screen until its success replaces it.
    val vm: AllPlaylistsViewModel = viewModel { AllPlaylistsViewModel(ApiClient.create()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val menuFor = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    val renameTarget = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    val renameName = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<AggregatedPlaylistEntry?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    val createName = remember { mutableStateOf("") }
    // The row content gets the same state holders that the dialogs below read, so a row and its
    // dialog share one target.
    val itemContent = AllPlaylistsItemContent(vm, onOpenPlaylist, notice, menuFor, renameTarget, renameName, deleteTarget)

    LaunchedEffect(refreshToken) { vm.load() }
    // The value at first composition is kept so that the effect below, which also runs once on
    // entry, does not open the dialog then. Only a later change, for example from 0 to 1, sets
    // showCreate.
    val firstTrigger = remember { createTrigger }
    LaunchedEffect(createTrigger) { if (createTrigger != firstTrigger) showCreate.value = true }

    Column(Modifier.fillMaxSize()) {
        if (!embedded) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Playlists", style = MaterialTheme.typography.titleLarge, color = Neon.text, modifier = Modifier.weight(1f))
                ShowCreateIconButton(showCreate)
            }
        }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        // The bar shows only while nothing is listed yet; later reloads keep the list visible and
        // show no bar.
        if (vm.loading && vm.entries.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (!vm.loading && vm.entries.isEmpty()) Text("No playlists yet.", color = Neon.textDim, modifier = Modifier.padding(16.dp))
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by playlist id, and Compose needs these keys unique across the whole
            // list, shared and per-display playlists together.
            itemsIndexed(vm.entries, key = { _, e -> e.playlist.id }) { index, entry -> itemContent(this, index, entry, Modifier) }
        }
    }

    notice.value?.let { text ->
        AlertDialog(
            onDismissRequest = { notice.value = null },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { notice.value = null }) { Text("OK") } },
        )
    }
    renameTarget.value?.let { target ->
        PlaylistNameDialog("Rename playlist", renameName, onDismiss = { renameTarget.value = null }) {
            RenamePlaylistButton(vm, target, renameName, renameTarget)
        }
    }
    deleteTarget.value?.let { target ->
        DeletePlaylistDialog(target.playlist.name, onDismiss = { deleteTarget.value = null }) {
            // The dialog closes only after the delete succeeds; the view model then reloads the
            // list.
            vm.deletePlaylist(target) { deleteTarget.value = null }
        }
    }
    if (showCreate.value) {
        PlaylistNameDialog("New playlist for all displays", createName, onDismiss = { showCreate.value = false }) {
            // The creating flag, set by the view model while its request runs, keeps a second tap
            // from sending a duplicate create.
            TextButton(
                onClick = {
                    vm.createPlaylist(createName.value) {
                        showCreate.value = false
                        createName.value = ""
                    }
                },
                enabled = createName.value.isNotBlank() && !vm.creating,
            ) { CreateButtonText(vm) }
        }
    }
}

/** A dialog with one name field; [confirm] is its accept button. */
@Composable
internal fun PlaylistNameDialog(title: String, name: MutableState<String>, onDismiss: () -> Unit, confirm: @Composable () -> Unit) {
    // The name state belongs to the caller, so text left in it shows again the next time the
    // dialog opens unless the caller clears it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = confirm,
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks before a playlist is deleted. */
@Composable
internal fun DeletePlaylistDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirming does not close the dialog; the caller closes it, for example once its delete has
    // succeeded.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete playlist?") },
        text = { Text("\"$name\" is removed with its list of items.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.delete)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
