/*
 * Shows one display group and applies changes to it. An effect keyed on the group id and a reload
 * counter fetches the group and its playlists. A local call helper runs each change on the
 * composition scope, writes its answer into a notice line, runs a completion step and then bumps
 * the counter, so the data is fetched again. Three flags open the edit, delete and playlist
 * dialogs. These close only through the completion step, so a failed change keeps its dialog open
 * with the error in the notice line.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galverex.mobile.R
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupDetailDto
import com.galverex.mobile.network.GroupPlaylistOptionDto
import com.galverex.mobile.network.SendGroupPlaylistRequest
import com.galverex.mobile.network.UpdateGroupRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/**
 * One group: its displays (each opens [onOpenDevice]), rename or regroup, delete, and one of the
 * group's playlists sent to all its displays at once.
 */
@Composable
fun GroupDetailScreen(groupId: String, onBack: () -> Unit, onOpenDevice: (DeviceDto) -> Unit) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var group by remember { mutableStateOf<DeviceGroupDetailDto?>(null) }
    var playlists by remember { mutableStateOf<List<GroupPlaylistOptionDto>>(emptyList()) }
    var notice by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }

    // Both requests share one runCatching, and the group is assigned before the playlists are
    // fetched. If the second request fails, the new group shows with the previous playlists.
    LaunchedEffect(groupId, reload) {
        runCatching {
            group = api.getGroup(groupId).data
            playlists = api.listGroupPlaylists(groupId).data
        }.onFailure { notice = parseApiError(it) }
    }
    // Every call here answers through the notice line and reloads the group when it changed it.
    fun call(done: () -> Unit = {}, block: suspend () -> String?) {
        scope.launch {
            // The block's string becomes the notice, and a null clears it. The completion step
            // runs before reload is bumped, and neither runs on failure.
            runCatching { block() }
                .onSuccess { notice = it; done(); reload++ }
                .onFailure { notice = parseApiError(it) }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onBack)
            Text(group?.name ?: "", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Editing waits for the group to load because the form starts from its name and
            // current members; deleting needs only the id.
            IconButton(onClick = { editing = true }, enabled = group != null) { Icon(Icons.Rounded.Edit, "Edit group", tint = Neon.cyan) }
            IconButton(onClick = { deleting = true }) { Icon(Icons.Rounded.Delete, "Delete group", tint = Neon.red) }
        }
        notice?.let { Text(it, color = Neon.textDim) }
        val devices = group?.devices.orEmpty()
        Text(displayCount(devices.size), style = MaterialTheme.typography.bodySmall, color = Neon.textDim)
        // Sending needs at least one display in the group and one playlist to choose from.
        Button(onClick = { choosing = true }, enabled = devices.isNotEmpty() && playlists.isNotEmpty()) { Text("Send a playlist") }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by display id, which must be unique within the group's list.
            items(devices, key = { it.id }) { d ->
                Card(Modifier.fillMaxWidth().clickable { onOpenDevice(d) }) {
                    Column(Modifier.padding(16.dp)) {
                        Text(d.name, style = MaterialTheme.typography.titleMedium)
                        // listOfNotNull drops a missing space or running playlist, so a row reads
                        // "Lobby · Online · Playing Menu" or just "Offline".
                        val line = listOfNotNull(d.spaceName, if (d.isReachable) "Online" else "Offline", d.runningPlaylistName?.let { "Playing $it" })
                        Text(line.joinToString(" \u00b7 "), style = MaterialTheme.typography.bodySmall, color = Neon.textDim)
                    }
                }
            }
        }
    }

    // Copied to a local val so that the null check below smart-casts; group is a delegated
    // property.
    val g = group
    if (editing && g != null) {
        // The form starts from the current name and member ids. Its result replaces both on the
        // server, and the dialog closes with "Group saved" once that succeeds.
        GroupFormDialog("Edit group", g.name, g.devices.map { it.id }.toSet(), onDismiss = { editing = false }) { name, ids ->
            call(done = { editing = false }) { api.updateGroup(groupId, UpdateGroupRequest(name, ids)); "Group saved" }
        }
    }
    if (deleting) {
        // The title falls back to an empty name because this dialog can open before the group
        // loads. Confirming deletes the group, clears the notice and leaves the screen only after
        // the delete succeeds.
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Delete \"${g?.name ?: ""}\"?") },
            text = { Text("The displays stay; only the group goes.") },
            confirmButton = {
                TextButton(onClick = { call(done = { deleting = false; onBack() }) { api.deleteGroup(groupId); null } }) {
                    Text(stringResource(R.string.delete), color = Neon.red)
                }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("Cancel") } },
        )
    }
    if (choosing) {
        // The title counts the displays known locally, while the notice after sending counts what
        // the server reports as sent.
        AlertDialog(
            onDismissRequest = { choosing = false },
            title = { Text("Play on all ${displayCount(g?.devices?.size ?: 0)}") },
            text = {
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(playlists, key = { it.id }) { p ->
                        Text(
                            p.name,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The notice is built from the response. With sent = 3 it is the
                                // quoted playlist name, then "sent to", then displayCount(3). A
                                // failure keeps the list open.
                                call(done = { choosing = false }) {
                                    "\"${p.name}\" sent to ${displayCount(api.sendGroupPlaylist(groupId, SendGroupPlaylistRequest(p.id)).data.sent)}"
                                }
                            }.padding(vertical = 12.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosing = false }) { Text("Cancel") } },
        )
    }
}
