/*
 * Draws one playlist row inside a card: a status icon button, a clickable title and subtitle
 * column, and an overflow menu button. The class keeps no state of its own. Every tap writes into
 * MutableState holders passed in by the caller (notice, menuFor, renameTarget, renameName,
 * deleteTarget), so the caller owns what happens next. Call invoke with the card's ColumnScope so
 * the row is laid out inside that column.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

/**
 * Built with one entry and the devices playing it. All the state holders are shared with other
 * rows, so a write here is seen by every row that holds the same holders.
 */
internal class AllPlaylistsCardContent(
    private val entry: AggregatedPlaylistEntry,
    private val playingOn: List<DeviceDto>,
    private val onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    private val notice: MutableState<String?>,
    private val menuFor: MutableState<AggregatedPlaylistEntry?>,
    private val renameTarget: MutableState<AggregatedPlaylistEntry?>,
    private val renameName: MutableState<String>,
    private val deleteTarget: MutableState<AggregatedPlaylistEntry?>,
) {
    /**
     * Runs the row inside the given ColumnScope through with(card), so the row's modifiers resolve
     * against the card's column.
     */
    @Composable
    operator fun invoke(card: ColumnScope) = with(card) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping sets notice to the text built by playingNotice from the playlist name
                // and playingOn. How that text is shown is left to the caller.
                IconButton(onClick = {
                    notice.value = playingNotice(entry.playlist.name, playingOn)
                }) {
                    PlayingOnIcon(playingOn)
                }
                // weight(1f) lets this column take whatever width is left after the two icon
                // buttons, which keeps the menu button at the right edge. The click passes
                // entry.device through as it is, and it can be null.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .clickable { onOpenPlaylist(entry.device, entry.playlist) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        entry.playlist.name,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Space prefix (or "All displays" when the entry isn't tied to a device), then content summary
                    val subtitle = buildString {
                        // Copying entry.device into a local lets Kotlin smart-cast it to non-null
                        // in the else branch.
                        val device = entry.device
                        if (device == null) {
                            append("All displays \u00b7 ")
                        } else {
                            // With no spaceName nothing is added, so the subtitle is just the
                            // summary. With spaceName "Lobby" it reads "Lobby · " followed by the
                            // summary.
                            device.spaceName?.let { append("$it \u00b7 ") }
                        }
                        append(formatPlaylistContentSummary(entry.playlist))
                    }
                    Text(
                        subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Box {
                    // menuFor holds a single entry. Opening this row's menu therefore closes any
                    // menu open on another row that shares the same holder.
                    IconButton(onClick = { menuFor.value = entry }) {
                        Icon(Icons.Filled.MoreHoriz, contentDescription = null)
                    }
                    // The menu belongs to the open entry alone, device and playlist
                    DropdownMenu(
                        expanded = menuFor.value == entry,
                        onDismissRequest = { menuFor.value = null },
                    ) {
                        // The menu items get the same shared holders, so any rename or delete they
                        // start is stored where the caller can read it.
                        PlaylistMenuItems(entry, menuFor, renameTarget, renameName, deleteTarget)
                    }
                }
            }
    }
}
