/*
 * Draws the device list's filter chips, each with a live count.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto

/** One chip per [DeviceFilter], each with how many of [devices] it keeps; [active] is checked. */
@Composable
fun DeviceFilterBar(
    devices: List<DeviceDto>,
    active: DeviceFilter,
    onSelect: (DeviceFilter) -> Unit,
) {
    // Scrolls sideways so all chips stay reachable on narrow screens.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the enum's declared order, and each count runs over the whole list passed
        // in, not the filtered one. With 3 activated online displays and 2 unactivated ones, the
        // bar reads All (5), Online (3), Offline (0), Not activated (2).
        DeviceFilter.entries.forEach { f ->
            FilterChip(
                selected = f == active,
                onClick = { onSelect(f) },
                label = { Text("${f.label} (${devices.count { f.matches(it) }})") },
            )
        }
    }
}
