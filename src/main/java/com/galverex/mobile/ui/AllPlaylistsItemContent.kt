/*
 * Draws one lazy-list item as a full-width Card and fills it with AllPlaylistsCardContent. The
 * view model is asked which devices are playing the entry. The state holders from the constructor
 * are passed on unchanged, so every item shares one set of notice, menu, rename and delete state.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto

internal class AllPlaylistsItemContent(
    private val vm: AllPlaylistsViewModel,
    private val onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    private val notice: MutableState<String?>,
    private val menuFor: MutableState<AggregatedPlaylistEntry?>,
    private val renameTarget: MutableState<AggregatedPlaylistEntry?>,
    private val renameName: MutableState<String>,
    private val deleteTarget: MutableState<AggregatedPlaylistEntry?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        entry: AggregatedPlaylistEntry,
        dragModifier: Modifier,
    ) = with(itemScope) {
            // This is asked again each time the item recomposes, so the icon follows the view
            // model's current data.
            val playingOn = vm.playingOn(entry)
            // then(dragModifier) places the caller's modifier after fillMaxWidth in the chain.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(dragModifier),
            ) {
                // A new instance is made on every composition and run at once with the Card's
                // ColumnScope, this.
                AllPlaylistsCardContent(
                    entry,
                    playingOn,
                    onOpenPlaylist,
                    notice,
                    menuFor,
                    renameTarget,
                    renameName,
                    deleteTarget,
                )(this)
            }
    }
}
