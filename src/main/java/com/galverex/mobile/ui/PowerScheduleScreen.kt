package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.galverex.mobile.network.PowerScheduleDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** A display's daily sleep: it switches off at one time and on again at another (HH:mm). */
@Composable
fun PowerScheduleScreen(onBack: () -> Unit) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
    var deviceId by remember { mutableStateOf<String?>(null) }
    var offTime by remember { mutableStateOf("22:00") }
    var onTime by remember { mutableStateOf("07:00") }
    var saved by remember { mutableStateOf<PowerScheduleDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { activatedDisplays(api) }
            .onSuccess { devices = it; if (deviceId == null) deviceId = it.firstOrNull()?.id }
            .onFailure { error = it.parseApiError() }
    }
    // A display with a stored schedule shows its times; one without keeps what is typed.
    LaunchedEffect(deviceId) {
        val id = deviceId ?: return@LaunchedEffect
        runCatching { api.powerSchedule(id).data }
            .onSuccess { s ->
                saved = s
                if (s != null) { offTime = s.offTime; onTime = s.onTime }
            }
            .onFailure { error = it.parseApiError() }
    }

    Scaffold(topBar = { ControlsTopBar("Power schedule", onBack) }, containerColor = Neon.background) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            DisplayChips(devices, setOfNotNull(deviceId)) { deviceId = it.id }
            Text(
                saved?.let { "Off every day from ${it.offTime} to ${it.onTime}." } ?: "No power schedule yet.",
                color = Neon.textDim,
            )
            OutlinedTextField(
                value = offTime,
                onValueChange = { offTime = it.take(5) },
                label = { Text("Off at (HH:mm)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = onTime,
                onValueChange = { onTime = it.take(5) },
                label = { Text("On at (HH:mm)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val id = deviceId
                    when {
                        id == null -> error = "Pick a display."
                        offTime.isBlank() || onTime.isBlank() -> error = "Enter both times."
                        else -> scope.launch {
                            error = null
                            runCatching { api.setPowerSchedule(id, PowerScheduleDto(offTime.trim(), onTime.trim())).data }
                                .onSuccess { saved = it }
                                .onFailure { error = it.parseApiError() }
                        }
                    }
                },
            ) { Text("Save") }
        }
    }
}
