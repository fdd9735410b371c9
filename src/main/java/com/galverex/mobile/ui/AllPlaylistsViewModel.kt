package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.CreatePlaylistRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.RenamePlaylistRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** One playlist of the organization; device is null for a shared playlist. */
data class AggregatedPlaylistEntry(val device: DeviceDto?, val playlist: PlaylistSummaryDto)

/** The shared playlists and every display's playlists, with the displays that play them. */
class AllPlaylistsViewModel(private val api: GalveRexApi) : ViewModel() {
    var entries by mutableStateOf<List<AggregatedPlaylistEntry>>(emptyList())
        private set
    var devices by mutableStateOf<List<DeviceDto>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var creating by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            loading = true
            runCatching {
                val all = api.devices().data
                val shared = api.listSharedPlaylists().data.map { AggregatedPlaylistEntry(null, it) }
                all to shared + all.flatMap { d -> api.listPlaylists(d.id).data.map { AggregatedPlaylistEntry(d, it) } }
            }
                .onSuccess { (d, e) -> devices = d; entries = e; error = null }
                .onFailure { error = parseApiError(it) }
            loading = false
        }
    }

    /** The displays whose running playlist is this entry's. */
    fun playingOn(entry: AggregatedPlaylistEntry): List<DeviceDto> =
        devices.filter { it.runningPlaylistId == entry.playlist.id }

    /** Creates a shared playlist (one not tied to a display). */
    fun createPlaylist(name: String, onDone: () -> Unit) = call({ creating = it }, onDone) {
        api.createSharedPlaylist(CreatePlaylistRequest(name.trim()))
    }

    fun renamePlaylist(device: DeviceDto?, playlistId: String, name: String, onDone: () -> Unit) = call({}, onDone) {
        val body = RenamePlaylistRequest(name.trim())
        if (device == null) api.renameSharedPlaylist(playlistId, body) else api.renamePlaylist(device.id, playlistId, body)
    }

    fun deletePlaylist(entry: AggregatedPlaylistEntry, onDone: () -> Unit) = call({}, onDone) {
        val id = entry.playlist.id
        if (entry.device == null) api.deleteSharedPlaylist(id) else api.deletePlaylist(entry.device.id, id)
    }

    /** Runs a change, then reloads the list; on failure the error is shown and onDone not called. */
    private fun call(busy: (Boolean) -> Unit, onDone: () -> Unit, block: suspend () -> Any?) {
        viewModelScope.launch {
            busy(true)
            runCatching { block() }
                .onSuccess { onDone(); load() }
                .onFailure { error = parseApiError(it) }
            busy(false)
        }
    }
}
