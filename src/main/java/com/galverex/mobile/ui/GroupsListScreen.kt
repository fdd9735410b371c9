/*
 * Lists the organization's display groups as clickable cards and creates new groups through a
 * shared dialog. GroupsListScreen loads the list in an effect keyed on a reload counter, and a
 * successful create bumps that counter so the list is fetched again. Creation opens from its own
 * header button or, when embedded, from a change to the createTrigger counter the host passes in.
 * GroupFormDialog holds the name and chosen-display state, loads the displays itself, and hands a
 * trimmed name and the chosen ids to onSave, so the caller decides what saving does.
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.CreateGroupRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/**
 * The organization's groups of displays with their display counts. Embedded in the dashboard it has
 * no header of its own: the dashboard's "+" bumps [createTrigger], and each change opens the
 * dialog that names a new group and picks its displays.
 */
@Composable
fun GroupsListScreen(
    onBack: () -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    embedded: Boolean = false,
    createTrigger: Int = 0,
) {
    // remember keeps one client for the life of this composable, so recompositions reuse it.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<DeviceGroupSummaryDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // reload is only a counter: each change re-keys the loading effect below, and its value means
    // nothing else.
    var reload by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // The value met on entry opens nothing; only a later change does.
    val firstTrigger = remember { createTrigger }

    // Runs on entry and again whenever reload changes. A failure leaves the previous list in place
    // and shows the parsed error. A successful load does not clear an old error; only a successful
    // create does.
    LaunchedEffect(reload) {
        runCatching { api.listGroups().data }
            .onSuccess { groups = it }
            .onFailure { error = parseApiError(it) }
    }
    // Example: the host passes 3 on first entry, so firstTrigger is 3 and nothing opens; a bump to
    // 4 re-runs this effect and opens the dialog.
    LaunchedEffect(createTrigger) { if (createTrigger != firstTrigger) creating = true }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When embedded, the host supplies the title and the "+" button, so this header row is
        // left out.
        if (!embedded) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackIconButton(onBack)
                Text("Groups", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = { creating = true }) { Icon(Icons.Rounded.Add, "New group", tint = Neon.red) }
            }
        }
        error?.let { Text(it, color = Neon.red) }
        // Also shown while the first load is in flight or after it failed, since both leave groups
        // empty.
        if (groups.isEmpty()) Text("No groups yet", color = Neon.textDim)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each card's composition tied to its group when a reload changes
            // or reorders the list.
            items(groups, key = { it.id }) { group ->
                Card(Modifier.fillMaxWidth().clickable { onOpenGroup(group) }) {
                    Column(Modifier.padding(16.dp)) {
                        Text(group.name, style = MaterialTheme.typography.titleMedium)
                        Text(displayCount(group.deviceCount), style = MaterialTheme.typography.bodySmall, color = Neon.textDim)
                    }
                }
            }
        }
    }

    // The dialog is composed only while creating is true, so each opening starts with a blank
    // name, no displays chosen and a fresh device fetch.
    if (creating) {
        GroupFormDialog("New group", "", emptySet(), onDismiss = { creating = false }) { name, deviceIds ->
            scope.launch {
                // On success the dialog closes, any old error clears and reload++ refetches the
                // list. On failure the dialog stays open with its input, and the error shows on
                // the screen behind it.
                runCatching { api.createGroup(CreateGroupRequest(name, deviceIds)) }
                    .onSuccess { creating = false; error = null; reload++ }
                    .onFailure { error = parseApiError(it) }
            }
        }
    }
}

/**
 * Only exactly one is singular: 1 gives "1 display", 0 gives "0 displays" and 3 gives "3
 * displays".
 */
internal fun displayCount(count: Int) = if (count == 1) "1 display" else "$count displays"

/** A group's name and displays, blank for a new group or filled for an edited one. */
@Composable
internal fun GroupFormDialog(
    title: String,
    name: String,
    deviceIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (String, List<String>) -> Unit,
) {
    val api = remember { ApiClient.create() }
    // Starts empty, so the dialog shows no display rows until the fetch on entry completes.
    var devices by remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
    // name and deviceIds are read only when the dialog is first composed. Later changes to either
    // argument while it stays shown do not reset the fields.
    var newName by remember { mutableStateOf(name) }
    var chosen by remember { mutableStateOf(deviceIds) }
    // Fetches once per showing of the dialog. A failure is dropped silently and leaves the list
    // empty, but saving still works with no displays.
    LaunchedEffect(Unit) { runCatching { api.devices().data }.onSuccess { devices = it } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(newName, { newName = it }, label = { Text("Name") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(devices, key = { it.id }) { d ->
                        Row(
                            Modifier.fillMaxWidth().clickable { chosen = if (d.id in chosen) chosen - d.id else chosen + d.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onCheckedChange null the box has no click handling of its own,
                            // so a tap on it reaches the row's toggle.
                            Checkbox(checked = d.id in chosen, onCheckedChange = null, modifier = Modifier.padding(12.dp))
                            Text(d.name)
                        }
                    }
                }
            }
        },
        // A group needs a name; it may hold no display yet.
        confirmButton = {
            TextButton(onClick = { onSave(newName.trim(), chosen.toList()) }, enabled = newName.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
