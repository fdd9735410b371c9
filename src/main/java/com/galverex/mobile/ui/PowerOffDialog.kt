/*
 * Shows a dialog in which the user picks one of the activated displays and asks for it to be
 * switched off. The remembered selection is stored as a device id and resolved against the
 * filtered list on each recomposition. blockedReason decides both the hint under the picker and
 * whether the confirm button is enabled. Confirming passes the device and a completion callback to
 * onPowerOff. A null result closes the dialog, and any other result is shown as an error while the
 * dialog stays open; the buttons and outside dismissal are locked until the callback arrives.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.DeviceDto

/** Why Power off is not offered for a device, or null if it is offered. */
private fun blockedReason(device: DeviceDto): String? {
    // Checks run in order and the first match wins, so a read-only display that is also offline
    // reports the view-only message.
    if (device.readOnly || device.oneTimeActivation) return "Single displays are view only."
    if (!device.isReachable) return "This display is offline. Power off works only while it is online."
    // Only an explicit false blocks; a null screenOn is treated as possibly on and lets the
    // request through.
    if (device.screenOn == false) return "This display is already switched off."
    // A null or blank powerControl means the player is too old, and only the exact value "none"
    // asks for setup; any other value passes.
    if (device.powerControl.isNullOrBlank()) {
        return "This display's GalveRex player is too old for Power off. Update the display first."
    }
    if (device.powerControl == "none") {
        return "This display needs a one-time setup before it can be switched off from the app. Contact GalveRex Support."
    }
    return null
}

/** Lets the user pick one of the activated displays and switch it off.
 *  The first display that can be powered off is preselected. */
@Composable
fun PowerOffDialog(
    devices: List<DeviceDto>,
    onDismiss: () -> Unit,
    onPowerOff: (DeviceDto, (String?) -> Unit) -> Unit,
) {
    // Keyed on devices, so the filter is recomputed whenever a different list instance is passed.
    val activated = remember(devices) { devices.filter { it.activated } }
    // Prefers the first unblocked display and falls back to the first activated one, so a blocked
    // display is still shown together with its reason. This is computed only once, because this
    // remember has no key.
    var deviceId by remember { mutableStateOf(activated.firstOrNull { blockedReason(it) == null }?.id ?: activated.firstOrNull()?.id) }
    // This is null when no display is activated or the remembered id is no longer in the list; the
    // dialog then shows only the empty message.
    val device = activated.firstOrNull { it.id == deviceId }
    var deviceMenuOpen by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Clears an error from an earlier attempt when the selection changes, so it never appears
    // under a different display.
    LaunchedEffect(deviceId) { error = null }

    val blocked = device?.let { blockedReason(it) }

    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Power off a display") },
        text = {
            Column {
                if (device == null) {
                    Text("No activated displays yet.")
                } else {
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
                    }
                    Text("Display", style = MaterialTheme.typography.labelMedium)
                    Box {
                        OutlinedCard(modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clickable { deviceMenuOpen = true }) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(device.name, style = MaterialTheme.typography.bodyLarge)
                                if (!device.apartment.isNullOrBlank()) {
                                    Text(device.apartment, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        DropdownMenu(expanded = deviceMenuOpen, onDismissRequest = { deviceMenuOpen = false }) {
                            val orgNames = activated.map { it.organizationName.trim() }
                            // Headers are hidden when all trimmed names are equal. For example,
                            // "Acme " and "Acme" give a single distinct name, so no headers are
                            // shown.
                            val hidesHeaders = orgNames.distinct().size <= 1
                            // Empty names are grouped under "Other", and groups keep the order of
                            // first appearance. Names "" and "A" therefore give headed groups
                            // "Other" then "A".
                            val groups = activated.groupBy { it.organizationName.trim().ifEmpty { "Other" } }
                            groups.forEach { (orgName, orgDevices) ->
                                if (!hidesHeaders) {
                                    // A disabled item serves as a non-clickable group header.
                                    DropdownMenuItem(
                                        text = { Text(orgName, style = MaterialTheme.typography.labelMedium) },
                                        onClick = {},
                                        enabled = false,
                                    )
                                }
                                orgDevices.forEach { d ->
                                    DropdownMenuItem(
                                        text = { Text(d.name) },
                                        onClick = {
                                            deviceId = d.id
                                            deviceMenuOpen = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // A blocking reason replaces the standby hint, so the user sees why confirm is
                    // disabled.
                    Text(
                        text = blocked ?: "The display goes into standby within 30 seconds. Turn it on again with its remote or power button.",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (device != null) {
                        // Clearing the old error before the call means that only the result of
                        // this attempt is shown.
                        sending = true
                        error = null
                        onPowerOff(device) { err ->
                            sending = false
                            if (err == null) onDismiss() else error = err
                        }
                    }
                },
                enabled = !sending && device != null && blocked == null,
            ) {
                // The spinner replaces the label while sending, and the button stays disabled
                // until the callback resets sending.
                if (sending) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("Power off")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancel") } },
    )
}
