/*
 * Gathers the display controls on one scrolling screen. Instant message, widgets and power
 * schedule go straight to their callbacks. Source input switching and power off call the API from
 * here, on the composition's coroutine scope. The display list is fetched by an effect keyed on a
 * reload counter, so an action that changes a display bumps the counter rather than editing the
 * list in place. Errors from the fetch and from the actions land in one error line.
 */
package com.galverex.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.SwitchSourceInputRequest
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.launch

/** The top bar of the control screens: back arrow and title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ControlsTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, color = Neon.text) },
        navigationIcon = { BackIconButton(onBack) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Neon.surface),
    )
}

/** The activated displays as chips; a tap hands the display to [onToggle]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DisplayChips(devices: List<DeviceDto>, selected: Set<String>, onToggle: (DeviceDto) -> Unit) {
    // Displays that are not activated get no chip. Selection comes from the caller's id set, and a
    // tap only reports the display, so the caller adds or removes it.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        devices.filter { it.activated }.forEach { d ->
            FilterChip(selected = d.id in selected, onClick = { onToggle(d) }, label = { Text(d.name) })
        }
    }
}

/** The organization's activated displays. */
internal suspend fun activatedDisplays(api: GalveRexApi): List<DeviceDto> =
    api.devices().data.orEmpty().filter { it.activated }

/**
 * The hub of the display controls: opens instant message, widgets and power schedule, switches a
 * display off through [PowerOffDialog] and moves a display to another source input.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ControlsScreen(
    session: SessionStore,
    onBack: () -> Unit,
    onInstantMessage: () -> Unit,
    onWidgets: () -> Unit,
    onPowerSchedule: () -> Unit,
) {
    // The dashboard gives Controls no back handler of its own, unlike the screens it opens.
    BackHandler(onBack = onBack)
    // Remembered so that one client serves every request of this screen across recompositions.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var showPowerOff by remember { mutableStateOf(false) }
    // Bumping this counter reloads the displays, e.g. after a power off or an input switch.
    var reload by remember { mutableStateOf(0) }

    // Keyed on reload, so this runs once on entry and again after every increment; a change of key
    // cancels a run still in flight.
    LaunchedEffect(reload) {
        // A null data field gives an empty list rather than an error.
        runCatching { api.devices().data.orEmpty() }
            .onSuccess { devices = it }
            .onFailure { error = it.parseApiError() }
    }

    Scaffold(topBar = { ControlsTopBar("Controls", onBack) }, containerColor = Neon.background) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedButton(onClick = onInstantMessage, modifier = Modifier.fillMaxWidth()) { Text("Instant message") }
            OutlinedButton(onClick = onWidgets, modifier = Modifier.fillMaxWidth()) { Text("Widgets") }
            OutlinedButton(onClick = onPowerSchedule, modifier = Modifier.fillMaxWidth()) { Text("Power schedule") }
            OutlinedButton(onClick = { showPowerOff = true }, modifier = Modifier.fillMaxWidth()) { Text("Switch a display off") }
            Text("Source input", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
            // Only activated displays that report at least one source input get a row of chips.
            devices.filter { it.activated && !it.sourceInputs.isNullOrEmpty() }.forEach { d ->
                Text(d.name, color = Neon.text)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its id equals the input the display last reported as
                    // current. The selection therefore moves only after the reload below brings
                    // fresh data.
                    d.sourceInputs.orEmpty().forEach { input ->
                        FilterChip(
                            selected = d.currentSourceInputId == input.id,
                            onClick = {
                                scope.launch {
                                    // Success clears the error and bumps reload, so the chips show
                                    // the input the server reports instead of one set on the
                                    // client.
                                    runCatching { api.switchSourceInput(d.id, SwitchSourceInputRequest(input.id)) }
                                        .onSuccess { error = null; reload++ }
                                        .onFailure { error = it.parseApiError() }
                                }
                            },
                            label = { Text(input.label) },
                        )
                    }
                }
            }
        }
    }

    // Closing the dialog bumps reload, so the list picks up displays switched off while it was
    // open.
    if (showPowerOff) {
        PowerOffDialog(
            devices = devices,
            onDismiss = { showPowerOff = false; reload++ },
            onPowerOff = { device, done ->
                scope.launch {
                    // The dialog's done callback gets null on success or the parsed message on
                    // failure, so the result goes back to the dialog rather than to this screen's
                    // error line.
                    runCatching { api.powerOffDevice(device.id) }
                        .onSuccess { done(null) }
                        .onFailure { done(it.parseApiError()) }
                }
            },
        )
    }
}
