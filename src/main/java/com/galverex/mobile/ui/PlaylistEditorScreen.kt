/*
 * Edits one playlist, either a display's (device given) or a shared one (device null); each server
 * call picks the device or the shared endpoint. Items load once per device and playlist id into a
 * snapshot list. Moves and shared removals change only that list and set dirty, and Save sends the
 * ids in screen order. Every server action goes through run, which sets busy, clears the old
 * message and error and shows the outcome. Send saves pending changes first, and files from the
 * document picker go through uploadPlaylistFile and are appended to the list.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galverex.mobile.R
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.MediaDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.RenamePlaylistRequest
import com.galverex.mobile.network.SendPlaylistRequest
import com.galverex.mobile.network.SetPlaylistItemsRequest
import com.galverex.mobile.network.UpdatePlaylistTransitionRequest
import com.galverex.mobile.network.parseApiError
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The effects a display plays between a playlist's items. */
private val transitions = listOf("none", "fade", "slide")

/**
 * One playlist: its items with their durations, reorder or remove them and save, add media from a
 * picked file, the transition, send to the display, rename and delete. A null [device] is a shared
 * playlist, which has no transition or send of its own.
 */
@Composable
fun PlaylistEditorScreen(device: DeviceDto?, playlist: PlaylistSummaryDto, onDone: () -> Unit) {
    // One client per screen, kept across recompositions.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A snapshot state list, so edits to it recompose the LazyColumn.
    val items = remember { mutableStateListOf<MediaDto>() }
    var name by remember { mutableStateOf(playlist.name) }
    var transition by remember { mutableStateOf(playlist.transition) }
    // Set only after the first load succeeds, so the empty placeholder never shows while loading
    // or after a failed load.
    var loaded by remember { mutableStateOf(false) }
    // True while the item order on screen is not saved yet.
    var dirty by remember { mutableStateOf(false) }
    // True while a run call is in flight; it disables Add media, Save, Send and Accept.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the rename field's text, filled with the current name when the dialog opens.
    val renameName = remember { mutableStateOf("") }
    var showRename by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // One server call at a time: its failure shows as the error, its success as [done].
    fun run(done: String?, block: suspend () -> Unit) {
        // Launched in the screen's scope, so the call is cancelled if the screen leaves
        // composition.
        scope.launch {
            busy = true
            // The previous outcome is cleared first, so only this call's message or error shows.
            error = null
            message = null
            // A null done, as for delete, leaves no success message.
            runCatching { block() }
                .onSuccess { message = done }
                .onFailure { error = parseApiError(it) }
            // busy is reset after either outcome.
            busy = false
        }
    }

    suspend fun saveItems() {
        // The request carries only the ids, in the order shown on screen.
        val body = SetPlaylistItemsRequest(items.map { it.id })
        if (device == null) api.setSharedPlaylistItems(playlist.id, body) else api.setPlaylistItems(device.id, playlist.id, body)
        // Cleared only after the call returns. A failed save throws past this line, so dirty stays
        // true and Save stays enabled.
        dirty = false
    }

    fun move(from: Int, to: Int) {
        // The item is taken out, then inserted at the target index: moving index 2 up in [A, B, C]
        // gives [A, C, B]. The arrow buttons keep both indices in range.
        items.add(to, items.removeAt(from))
        dirty = true
    }

    // Keyed on both ids, so switching device or playlist reloads. The server's items, name and
    // transition replace what the screen holds.
    LaunchedEffect(device?.id, playlist.id) {
        runCatching { if (device == null) api.getSharedPlaylist(playlist.id).data else api.getPlaylist(device.id, playlist.id).data }
            .onSuccess {
                // clear then addAll replaces the contents in place, keeping the same state list
                // the LazyColumn reads.
                items.clear()
                items.addAll(it.items)
                name = it.name
                transition = it.transition
                loaded = true
            }
            .onFailure { error = parseApiError(it) }
    }

    // A null uri means the picker was cancelled.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run("Media added") { items.add(uploadPlaylistFile(context, api, device, playlist.id, uri)) }
    }

    Column(Modifier.fillMaxSize().background(Neon.background)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onDone)
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleLarge, color = Neon.text)
                // The summary uses the live list: items of 10 s, no duration and 5 s count as 3
                // items and 15 s, since a missing duration adds 0.
                val summary = playlist.copy(itemCount = items.size, totalDurationSeconds = items.sumOf { it.durationSeconds ?: 0 })
                Text(
                    (device?.name ?: "All displays") + " \u00b7 " + formatPlaylistContentSummary(summary),
                    style = MaterialTheme.typography.bodySmall,
                    color = Neon.textDim,
                )
            }
            // The field starts from the current name.
            IconButton(onClick = { renameName.value = name; showRename = true }) {
                Icon(Icons.Rounded.Edit, stringResource(R.string.rename), tint = Neon.cyan)
            }
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Rounded.Delete, stringResource(R.string.delete), tint = Neon.red)
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        message?.let { Text(it, color = Neon.green, modifier = Modifier.padding(horizontal = 16.dp)) }
        // Transitions are set only on a display's playlist.
        if (device != null) {
            Text("Transition", style = MaterialTheme.typography.labelMedium, color = Neon.textDim, modifier = Modifier.padding(start = 16.dp, top = 8.dp))
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is selected when it matches transition, and its label has a capital
                // first letter, so fade shows as Fade.
                transitions.forEach { t ->
                    FilterChip(
                        selected = transition == t,
                        onClick = {
                            run("Transition set") {
                                api.setPlaylistTransition(device.id, playlist.id, UpdatePlaylistTransitionRequest(t))
                                // The local value changes only after the server accepts it, so a
                                // failed call leaves the old chip selected.
                                transition = t
                            }
                        },
                        label = { Text(t.replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
        }
        // weight(1f) gives the list the height the other rows leave, keeping the buttons at the
        // bottom.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only once a load has succeeded with no items.
            if (loaded && items.isEmpty()) item { Text("No media yet. Add a picture or a video.", color = Neon.textDim) }
            itemsIndexed(items) { i, m ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The item's id stands in when it has no name. The type falls back to
                            // media and a missing duration to 0 s.
                            Text(m.name ?: m.id, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "${m.type ?: "media"} \u00b7 ${m.durationSeconds ?: 0} s",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Up is off on the first row and down on the last, so move never gets an
                        // index out of range.
                        IconButton(onClick = { move(i, i - 1) }, enabled = i > 0) { Icon(Icons.Rounded.KeyboardArrowUp, "Move up") }
                        IconButton(onClick = { move(i, i + 1) }, enabled = i < items.lastIndex) {
                            Icon(Icons.Rounded.KeyboardArrowDown, "Move down")
                        }
                        // A display's playlist drops the item on the server at once; a shared one
                        // keeps the change for Save.
                        IconButton(onClick = {
                            if (device == null) {
                                // Removed by index from the local list only; Save sends the
                                // change.
                                items.removeAt(i)
                                dirty = true
                            } else {
                                run("Media removed") {
                                    api.deletePlaylistMedia(device.id, playlist.id, m.id)
                                    // Removed by the item itself rather than the index captured at
                                    // the tap, and only after the server has dropped it.
                                    items.remove(m)
                                }
                            }
                        }) { Icon(Icons.Rounded.Close, "Remove") }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // OpenDocument filters the picker to images and videos.
            OutlinedButton(onClick = { picker.launch(arrayOf("image/*", "video/*")) }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text("Add media")
            }
            // Save is live only with unsaved changes and no call in flight.
            Button(onClick = { run("Saved") { saveItems() } }, enabled = dirty && !busy, modifier = Modifier.weight(1f)) { Text("Save") }
        }
        if (device != null) {
            // Unsaved changes are saved first, so the display plays what the screen shows.
            Button(
                onClick = {
                    run("Sent to ${device.name}") {
                        // Saving first means the display gets the order on screen. A failed save
                        // throws, so the send is not made.
                        if (dirty) saveItems()
                        api.sendPlaylist(device.id, playlist.id, SendPlaylistRequest())
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            ) { Text("Send to display") }
        }
    }

    if (showRename) {
        PlaylistNameDialog("Rename playlist", renameName, onDismiss = { showRename = false }) {
            TextButton(
                onClick = {
                    run("Renamed") {
                        val body = RenamePlaylistRequest(renameName.value.trim())
                        // The shown name is the one the server answers with, not the typed text.
                        name = (if (device == null) api.renameSharedPlaylist(playlist.id, body) else api.renamePlaylist(device.id, playlist.id, body)).data.name
                        // The dialog closes only on success; a failure leaves it open with the
                        // error shown.
                        showRename = false
                    }
                },
                enabled = renameName.value.isNotBlank() && !busy,
            ) { Text("Accept") }
        }
    }
    if (confirmDelete) {
        DeletePlaylistDialog(name, onDismiss = { confirmDelete = false }) {
            // No success message, since the screen is left.
            run(null) {
                if (device == null) api.deleteSharedPlaylist(playlist.id) else api.deletePlaylist(device.id, playlist.id)
                confirmDelete = false
                // onDone runs only after the delete succeeded, inside the run coroutine.
                onDone()
            }
        }
    }
}

/** Uploads a picked file into the playlist as multipart (the file, its name and type); answers the new item. */
internal suspend fun uploadPlaylistFile(context: Context, api: GalveRexApi, device: DeviceDto?, playlistId: String, uri: Uri): MediaDto {
    val resolver = context.contentResolver
    // The name query and the file read run on the IO dispatcher, and the whole file is read into
    // memory.
    val (fileName, bytes) = withContext(Dispatchers.IO) {
        // The picker's display name is used, then the uri's last path segment, then media.
        val shown = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        (shown ?: uri.lastPathSegment ?: "media") to resolver.openInputStream(uri)!!.use { it.readBytes() }
    }
    // The type comes from the resolver, else is guessed from the file name's extension, else is
    // application/octet-stream.
    val mime = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
    // The bytes go in the form field named file, under the file name and its media type.
    val file = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()))
    // The item name drops the last extension: holiday.mp4 becomes holiday, and a name with no dot
    // stays whole.
    val name = fileName.substringBeforeLast('.').toRequestBody()
    // Only video/ types count as video. Everything else, application/octet-stream included, is
    // sent as image.
    val type = (if (mime.startsWith("video/")) "video" else "image").toRequestBody()
    // The answer's data is the new item, which the picker's run appends to the end of the list.
    return if (device == null) api.uploadSharedPlaylistMedia(playlistId, file, name, type).data
    else api.uploadPlaylistMedia(device.id, playlistId, file, name, type).data
}
