/*
 * Draws one device's row in a list: a clickable summary column on the left and an overflow button
 * on the right whose dropdown items come from DeviceMenuContent. The row keeps no state of its
 * own; it reads and writes MutableState holders owned by the caller. The menuFor holder decides
 * which device's menu is expanded, so every row sharing it shows at most one open menu. The rename
 * and orientation holders pass through unchanged to DeviceMenuContent, which writes them when an
 * item is chosen.
 */
package com.galverex.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.ui.DeviceNameWithStatus
import com.galverex.mobile.ui.DeviceSubscriptionStatusLine

/**
 * Every field comes from the caller, so several rows can share the same holders and callbacks and
 * differ only in device.
 */
@Suppress("FunctionName", "ComposableNaming")
internal class DeviceCardContent(
    private val onDeviceClick: (DeviceDto) -> Unit,
    private val device: DeviceDto,
    private val menuFor: MutableState<DeviceDto?>,
    private val onSourceSchedule: (DeviceDto) -> Unit,
    private val renameTarget: MutableState<DeviceDto?>,
    private val renameName: MutableState<String>,
    private val orientationTarget: MutableState<DeviceDto?>,
    private val pickOrientation: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension, so callers invoke it with with(instance) { Content() },
     * the same pattern used below for the menu.
     */
    @Composable
    fun ColumnScope.Content() {
                            // The row fills the width, and the summary column takes weight 1f, so
                            // the menu button keeps its natural size at the end.
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 4.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Modifier order matters: the 8dp end padding comes before
                                // clickable, so the gap is outside the touch area, while the 12dp
                                // padding after clickable lies inside it and enlarges the target.
                                Column(
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .padding(end = 8.dp)
                                            .clickable { onDeviceClick(device) }
                                            .padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Only the name and the reachability flag are passed; how they
                                    // are shown is up to DeviceNameWithStatus.
                                    DeviceNameWithStatus(
                                        deviceTitle = device.name,
                                        isReachable = device.isReachable,
                                    )
                                    // The label and the oneTimeActivation flag are forwarded as
                                    // they are, with no formatting done here.
                                    DeviceSubscriptionStatusLine(
                                        statusLabel = device.subscriptionStatusLabel,
                                        oneTimeActivation = device.oneTimeActivation,
                                    )
                                    // The raw device.orientation goes through
                                    // orientationDisplayLabel, so the text shown can differ from
                                    // the stored value.
                                    Text(
                                        "Display Orientation: ${orientationDisplayLabel(device.orientation)}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The groups line appears only when spaceName is non-null and
                                    // not blank; for example, null, "" or "  " show nothing, while
                                    // "Lobby" shows "Groups: Lobby".
                                    device.spaceName
                                        ?.takeIf { it.isNotBlank() }
                                        ?.let { grp ->
                                            Text(
                                                "Groups: $grp",
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                }
                                // The Box anchors the DropdownMenu to the button, so the menu
                                // opens next to this row's button.
                                Box {
                                    // A click hands this device to writeMenuFor, and dismissal
                                    // hands null. The expanded check compares ids, so a different
                                    // DeviceDto instance with the same id still counts as open.
                                    IconButton(
                                        onClick = { writeMenuFor(menuFor, device) },
                                        content = DeviceListSlots.menuButtonIcon,
                                    )
                                    // The menu is open only for the device it was opened on.
                                    DropdownMenu(
                                        expanded = readMenuFor(menuFor)?.id == device.id,
                                        onDismissRequest = { writeMenuFor(menuFor, null) },
                                    ) {
                                        // The same holders are passed on, so a menu item can close
                                        // this menu through menuFor and start a rename or
                                        // orientation choice that code outside the row reads.
                                        with(
                                            DeviceMenuContent(
                                                device,
                                                onSourceSchedule,
                                                menuFor,
                                                renameTarget,
                                                renameName,
                                                orientationTarget,
                                                pickOrientation,
                                            )
                                        ) { Content() }
                                    }
                                }
                            }
    }
}
