package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.galverex.mobile.network.CreateSourceScheduleRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.SourceScheduleDto
import com.galverex.mobile.network.SwitchSourceInputRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/**
 * A display's source inputs: switch to one now, or schedule a daily switch for a time window
 * (HH:mm to HH:mm). Every change reloads the display and its schedules from the server.
 */
@Composable
fun SourceScheduleScreen(deviceId: String, deviceName: String, onClose: () -> Unit) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var device by remember { mutableStateOf<DeviceDto?>(null) }
    var schedules by remember { mutableStateOf<List<SourceScheduleDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter re-keys the LaunchedEffect below and reads the display again.
    var reload by remember { mutableStateOf(0) }
    var pick by remember { mutableStateOf<String?>(null) }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }

    LaunchedEffect(reload) {
        runCatching {
            device = api.devices().data?.firstOrNull { it.id == deviceId }
            schedules = api.listSourceSchedules(deviceId).data ?: emptyList()
        }.onFailure { error = it.parseApiError() }
    }

    fun send(call: suspend () -> Unit) {
        scope.launch {
            runCatching { call() }
                .onSuccess { error = null; reload += 1 }
                .onFailure { error = it.parseApiError() }
        }
    }

    val inputs = device?.sourceInputs ?: emptyList()
    val labelOf = { id: String? -> inputs.firstOrNull { it.id == id }?.label ?: id ?: "-" }
    Column(
        modifier = Modifier.fillMaxSize().background(Neon.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onClose)
            Text("Source input · $deviceName", style = MaterialTheme.typography.titleLarge, color = Neon.text)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text("Now showing: ${labelOf(device?.currentSourceInputId)}", color = Neon.text)
        inputs.forEach { input ->
            OutlinedButton(
                onClick = { send { api.switchSourceInput(deviceId, SwitchSourceInputRequest(input.id)) } },
                enabled = input.id != device?.currentSourceInputId,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Switch to ${input.label}") }
        }

        Text("Scheduled switches", style = MaterialTheme.typography.titleMedium, color = Neon.text, modifier = Modifier.padding(top = 16.dp))
        if (schedules.isEmpty()) Text("None yet.", color = Neon.textDim)
        schedules.forEach { s -> Text("${labelOf(s.sourceInputId)}: ${s.startTime} to ${s.endTime} daily", color = Neon.text) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            inputs.forEach { input ->
                FilterChip(selected = pick == input.id, onClick = { pick = input.id }, label = { Text(input.label) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = { Text("From (HH:mm)") }, singleLine = true)
            OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = { Text("Until (HH:mm)") }, singleLine = true)
        }
        Button(
            onClick = {
                val input = pick ?: return@Button
                send { api.createSourceSchedule(deviceId, CreateSourceScheduleRequest(input, start.trim(), end.trim())) }
            },
            enabled = pick != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Schedule switch") }
    }
}
