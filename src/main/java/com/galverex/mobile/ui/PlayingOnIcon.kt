package com.galverex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.galverex.mobile.network.DeviceDto

/**
 * Only emptiness of playingOn matters here; the devices in the list are never shown.
 */
@Composable
internal fun PlayingOnIcon(playingOn: List<DeviceDto>) {
    // "Play" glyph tinted by whether this playlist is playing on any device.
    Icon(
        Icons.Filled.PlayCircle,
        contentDescription = if (playingOn.isEmpty()) "Not playing" else "Where it is playing",
        tint = if (playingOn.isEmpty()) Neon.textDim else Neon.green,
    )
}
