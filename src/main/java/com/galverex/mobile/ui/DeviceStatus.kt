package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A display's name behind a green (reachable) or red dot, with the same state in words. */
@Composable
fun DeviceNameWithStatus(deviceTitle: String, isReachable: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(10.dp).background(if (isReachable) Neon.green else Neon.red, CircleShape))
        Text(deviceTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            if (isReachable) "Online" else "Offline",
            style = MaterialTheme.typography.labelSmall,
            color = if (isReachable) Neon.green else Neon.red,
        )
    }
}

/** The subscription's state in words; a one-time activation marks a single, view-only display. Draws nothing without either. */
@Composable
fun DeviceSubscriptionStatusLine(statusLabel: String?, oneTimeActivation: Boolean) {
    val parts = listOfNotNull(statusLabel?.takeIf { it.isNotBlank() }, "Single display, view only".takeIf { oneTimeActivation })
    if (parts.isEmpty()) return
    Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Neon.textDim)
}
