/*
 * Renders the Accept button of the rename dialog, which passes the target's device, playlist id
 * and the edited name to the view model's renamePlaylist.
 */
package com.galverex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RenamePlaylistButton(
    vm: AllPlaylistsViewModel,
    target: AggregatedPlaylistEntry,
    renameName: MutableState<String>,
    renameTarget: MutableState<AggregatedPlaylistEntry?>
) {
    // Confirms the rename; on success the dialog is closed and the name field cleared.
    TextButton(
        onClick = {
            if (renameName.value.isBlank()) return@TextButton
            vm.renamePlaylist(target.device, target.playlist.id, renameName.value) {
                // The reset sits in the callback given to renamePlaylist, so the dialog stays open
                // until the view model invokes it.
                renameTarget.value = null
                renameName.value = ""
            }
        },
        enabled = renameName.value.isNotBlank(),
    ) { Text("Accept") }
}
