package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.CreatePlaylistRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** A display's playlists: open one, or create one for this display. Reloads when [refreshTick] changes. */
@Composable
fun PlaylistListScreen(
    device: DeviceDto,
    refreshTick: Int,
    onBack: () -> Unit,
    onOpenPlaylist: (PlaylistSummaryDto) -> Unit,
) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var playlists by remember { mutableStateOf<List<PlaylistSummaryDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val createName = remember { mutableStateOf("") }

    LaunchedEffect(device.id, refreshTick, reload) {
        runCatching { api.listPlaylists(device.id).data }
            .onSuccess { playlists = it; error = null }
            .onFailure { error = parseApiError(it) }
    }

    Column(Modifier.fillMaxSize().background(Neon.background)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onBack)
            Column(Modifier.weight(1f)) {
                Text(device.name, style = MaterialTheme.typography.titleLarge, color = Neon.text)
                Text("Playlists", style = MaterialTheme.typography.bodySmall, color = Neon.textDim)
            }
            ShowCreateIconButton(showCreate)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        val list = playlists
        when {
            list == null -> if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            list.isEmpty() -> Text("No playlists on this display yet.", color = Neon.textDim, modifier = Modifier.padding(16.dp))
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list, key = { it.id }) { p ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenPlaylist(p) }) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(p.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                formatPlaylistContentSummary(p),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }

    if (showCreate.value) {
        PlaylistNameDialog("New playlist for ${device.name}", createName, onDismiss = { showCreate.value = false }) {
            TextButton(
                onClick = {
                    creating = true
                    scope.launch {
                        runCatching { api.createPlaylist(device.id, CreatePlaylistRequest(createName.value.trim())) }
                            .onSuccess {
                                showCreate.value = false
                                createName.value = ""
                                reload++
                            }
                            .onFailure { error = parseApiError(it) }
                        creating = false
                    }
                },
                enabled = createName.value.isNotBlank() && !creating,
            ) { Text(if (creating) "Creating…" else "Create") }
        }
    }
}
