/*
 * Composes and sends a timed on-screen message to chosen displays. On entry it loads the activated
 * displays as chips. The text, duration, ticker or full-screen style and emergency flag are kept
 * as local state. Send checks the selection and the text, then posts one SendScreenMessageRequest
 * in a coroutine and shows a notice or the parsed error. The sending flag disables the button
 * while the request runs.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import com.galverex.mobile.network.SendScreenMessageRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** How long a message stays on screen: minutes and label. */
private val DURATIONS = listOf(5 to "5 min", 15 to "15 min", 60 to "1 hour", 240 to "4 hours", 1440 to "1 day")

/**
 * An instant message for one or more displays: its text, how long it shows, ticker or full
 * screen, and the emergency flag (white on red on the display).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InstantMessageScreen(onBack: () -> Unit) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var text by remember { mutableStateOf("") }
    // Starts at 15, which matches the "15 min" entry, so one duration chip is selected from the
    // start.
    var minutes by remember { mutableStateOf(15) }
    var fullScreen by remember { mutableStateOf(false) }
    var emergency by remember { mutableStateOf(false) }
    // True from the tap until the request finishes. Send is disabled meanwhile, so a second tap
    // can't post the message twice.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Runs once. Whatever activatedDisplays returns feeds the chips; on failure the chip row stays
    // empty and the error shows.
    LaunchedEffect(Unit) {
        runCatching { activatedDisplays(api) }
            .onSuccess { devices = it }
            .onFailure { error = it.parseApiError() }
    }

    Scaffold(topBar = { ControlsTopBar("Instant message", onBack) }, containerColor = Neon.background) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            notice?.let { Text(it, color = Neon.green) }
            Text("Displays", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
            // Tapping a chip toggles its id, for example {a} tapped on b gives {a, b}, and a tap
            // on b again gives {a}.
            DisplayChips(devices, selected) { d -> selected = if (d.id in selected) selected - d.id else selected + d.id }
            // Typed or pasted input longer than 500 characters keeps only its first 500.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(500) },
                label = { Text("Message") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Shown for", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip compares against the single minutes value, so exactly one duration
                // shows as selected.
                DURATIONS.forEach { (m, label) ->
                    FilterChip(selected = minutes == m, onClick = { minutes = m }, label = { Text(label) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The two chips act as a radio pair over fullScreen.
                FilterChip(selected = !fullScreen, onClick = { fullScreen = false }, label = { Text("Ticker") })
                FilterChip(selected = fullScreen, onClick = { fullScreen = true }, label = { Text("Full screen") })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(checked = emergency, onCheckedChange = { emergency = it })
                Text("Emergency (white on red)", color = Neon.text)
            }
            Button(
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    notice = null
                    when {
                        // Checks run in order, so an empty selection is reported before a blank
                        // text and only one error shows. The previous notice was cleared just
                        // before.
                        selected.isEmpty() -> error = "Pick at least one display."
                        text.isBlank() -> error = "Write a message first."
                        else -> {
                            // Set before launching, so the button is already disabled on the next
                            // frame.
                            sending = true
                            error = null
                            // The style goes to the server as the string "fullscreen" or "ticker".
                            val style = if (fullScreen) "fullscreen" else "ticker"
                            scope.launch {
                                runCatching {
                                    // The state is read when the coroutine runs. Text is trimmed,
                                    // so "  hi " goes out as "hi". On success only the text
                                    // clears; the displays, duration and style stay set for
                                    // another send.
                                    api.sendScreenMessage(SendScreenMessageRequest(selected.toList(), text.trim(), minutes, style, emergency))
                                }
                                    .onSuccess { notice = "Message sent to ${selected.size} display(s)."; text = "" }
                                    .onFailure { error = it.parseApiError() }
                                // Reset after either outcome, so the button comes back after a
                                // failure too.
                                sending = false
                            }
                        }
                    }
                },
            ) { Text("Send") }
        }
    }
}
