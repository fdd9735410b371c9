/*
 * Lays out the dashboard's home as one vertically scrolling column with 10 dp between cards.
 * DeviceFilter's entries are taken two at a time into rows of stat tiles. Each tile counts the
 * devices its filter matches and hands that filter to onShowDevices when tapped. A full-width tile
 * then counts the displays with neither a running nor a chosen playlist and calls
 * onShowUnassigned. The player preview gets the same device list and loading flag, and the storage
 * card comes last.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.network.DeviceDto

/**
 * The dashboard's home: a stat tile per display state (a tap opens the device list on that
 * filter), the displays with no playlist (a tap opens the playlists), then the live player
 * preview and the storage card.
 */
@Composable
fun NeonDashboardHome(
    devices: List<DeviceDto>,
    loading: Boolean,
    onShowDevices: (DeviceFilter) -> Unit,
    onShowUnassigned: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The when below has no else, so the enum has exactly these four entries and chunked(2)
        // yields two rows of two tiles. A new entry would need a branch there, and an odd count
        // leaves a last row with one tile.
        for (row in DeviceFilter.entries.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (filter in row) {
                    val accent = when (filter) {
                        DeviceFilter.ALL -> Neon.cyan
                        DeviceFilter.ONLINE -> Neon.green
                        DeviceFilter.OFFLINE -> Neon.red
                        DeviceFilter.NOT_ACTIVATED -> Neon.amber
                    }
                    // weight(1f) splits each row evenly between its tiles, and the count is how
                    // many devices filter.matches accepts.
                    StatTile(filter.label, devices.count(filter::matches), accent, Modifier.weight(1f)) {
                        onShowDevices(filter)
                    }
                }
            }
        }
        // Neither running nor chosen: the display has no playlist yet.
        val unassigned = devices.count { it.runningPlaylistId.isNullOrBlank() && it.chosenPlaylistId.isNullOrBlank() }
        StatTile("Unassigned", unassigned, Neon.blue, Modifier.fillMaxWidth(), onShowUnassigned)
        PlayerPreviewCard(devices, loading)
        StorageSpaceCard()
    }
}

/**
 * clip comes before background and clickable, so the card colour and the touch ripple both keep
 * the rounded shape. padding comes last, so the padded area is tappable too.
 */
@Composable
private fun StatTile(label: String, count: Int, accent: Color, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .clip(shape)
            .background(Neon.card)
            .border(1.dp, Neon.outline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text("$count", color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Neon.textDim, fontSize = 12.sp)
    }
}
