/*
 * Supplies the Rename and Delete items of one playlist's dropdown menu. Both items write only into
 * state holders owned by the caller. Each first clears menuFor so the menu closes, then stores the
 * chosen entry as renameTarget or deleteTarget.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.galverex.mobile.R

@Composable
internal fun ColumnScope.PlaylistMenuItems(
    entry: AggregatedPlaylistEntry,
    menuFor: MutableState<AggregatedPlaylistEntry?>,
    renameTarget: MutableState<AggregatedPlaylistEntry?>,
    renameName: MutableState<String>,
    deleteTarget: MutableState<AggregatedPlaylistEntry?>
) {
    // Renaming also seeds renameName with the playlist's current name, so the edit field starts
    // filled in.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.rename)) },
        onClick = {
            menuFor.value = null
            renameTarget.value = entry
            renameName.value = entry.playlist.name
        },
    )
    // This item only records the target; nothing is deleted here.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete)) },
        onClick = {
            menuFor.value = null
            deleteTarget.value = entry
        },
    )
}
