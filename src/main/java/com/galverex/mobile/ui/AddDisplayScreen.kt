/*
 * Claims a display by the code it shows, then moves on to that display's activation screen. The
 * typed code lives in local state. The button launches one claim request on the composition's
 * coroutine scope. The server's answer decides the next step: the new display's id goes to the
 * activation callback, or the parsed error is shown above the button. The sending flag keeps the
 * button disabled from the tap until the request ends, so one tap sends one claim.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ClaimDeviceRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** Claims a new display for the organization by the code it shows, then hands its id to [onOpenActivation]. */
@Composable
fun AddDisplayScreen(onBack: () -> Unit, onOpenActivation: (String) -> Unit) {
    BackHandler(onBack = onBack)
    // Remembered so that recompositions reuse one client instead of creating one each time.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().background(Neon.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(onBack)
            Text("Add a display", style = MaterialTheme.typography.titleLarge, color = Neon.text)
        }
        Text("Switch the new display on and enter the code it shows.", color = Neon.textDim)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Display code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Each tap clears the old error before the request starts, so an earlier message never
        // stands beside a new result.
        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    // The code is trimmed so spaces typed around it do not reach the server. A
                    // reply without data throws at the non-null assertion inside runCatching, so
                    // it ends up as a shown error, not a crash.
                    runCatching { api.claimDevice(ClaimDeviceRequest(code.trim())).data!!.id }
                        .onSuccess { onOpenActivation(it) }
                        .onFailure { error = it.parseApiError() }
                    // Reset after both outcomes, so a failed claim leaves the button usable for a
                    // retry.
                    sending = false
                }
            },
            enabled = code.isNotBlank() && !sending,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Claim display") }
    }
}
