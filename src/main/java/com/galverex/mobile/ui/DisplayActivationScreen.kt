/*
 * Shows one display and activates it when needed. An effect loads the display by id from the full
 * device list. The header and any error always draw; the display's details draw only once a
 * display is known. The activate button sends one request and replaces the local display with the
 * server's reply, so the activated text and Done button appear once the reply says the display is
 * activated.
 */
package com.galverex.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** Activates the display [id] when it is not activated yet; back and Done both call [onDone]. */
@Composable
fun DisplayActivationScreen(id: String, onDone: () -> Unit) {
    BackHandler(onBack = onDone)
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var device by remember { mutableStateOf<DeviceDto?>(null) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on id, so the lookup runs again if the caller passes a different display.
    LaunchedEffect(id) {
        // The whole device list is fetched and searched here. An unknown id or null data both end
        // as "Display not found".
        runCatching { api.devices().data?.firstOrNull { it.id == id } }
            .onSuccess { device = it; if (it == null) error = "Display not found" }
            .onFailure { error = it.parseApiError() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Neon.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onDone)
            Text("Activate display", style = MaterialTheme.typography.titleLarge, color = Neon.text)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Until a display is loaded, returning from the Column leaves only the header and any
        // error on screen.
        val d = device ?: return@Column
        DeviceNameWithStatus(deviceTitle = d.name, isReachable = d.isReachable)
        DeviceSubscriptionStatusLine(statusLabel = d.subscriptionStatusLabel, oneTimeActivation = d.oneTimeActivation)
        if (d.activated) {
            Text("${d.name} is activated.", color = Neon.text)
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
        } else {
            Button(
                onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        // The reply becomes the shown display, so its activated flag decides which
                        // branch the next composition draws.
                        runCatching { api.activateDevice(id).data }
                            .onSuccess { device = it }
                            .onFailure { error = it.parseApiError() }
                        // Reset after either outcome, so a failure leaves the button enabled for a
                        // retry.
                        sending = false
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Activate") }
        }
    }
}
