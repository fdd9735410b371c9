/*
 * Provides the three items of a device's overflow menu. Each item first passes null to
 * writeMenuFor, which collapses the menu in DeviceCardContent. The item then either seeds the
 * rename or orientation holders with this device and its current value, or hands the device to
 * onSourceSchedule.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.DeviceDto

/**
 * Holds the same state holders DeviceCardContent receives, so its writes reach the caller's
 * readers.
 */
@Suppress("FunctionName", "ComposableNaming")
internal class DeviceMenuContent(
    private val device: DeviceDto,
    private val onSourceSchedule: (DeviceDto) -> Unit,
    private val menuFor: MutableState<DeviceDto?>,
    private val renameTarget: MutableState<DeviceDto?>,
    private val renameName: MutableState<String>,
    private val orientationTarget: MutableState<DeviceDto?>,
    private val pickOrientation: MutableState<String>,
) {
    /**
     * It is a ColumnScope extension because DropdownMenu's content lambda runs in a ColumnScope.
     */
    @Composable
    fun ColumnScope.Content() {
                                    // The target device is set along with its current name, so an
                                    // edit starts from the existing name rather than an empty one.
                                    DropdownMenuItem(
                                        text = DeviceListSlots.renameItemText,
                                        onClick = {
                                            writeMenuFor(menuFor, null)
                                            writeRenameTarget(renameTarget, device)
                                            writeRenameName(renameName, device.name)
                                        },
                                    )
                                    // The pick is preset to the device's current orientation, so
                                    // the existing value starts out selected.
                                    DropdownMenuItem(
                                        text = DeviceListSlots.orientationItemText,
                                        onClick = {
                                            writeMenuFor(menuFor, null)
                                            writeOrientationTarget(orientationTarget, device)
                                            writePickOrientation(pickOrientation, device.orientation)
                                        },
                                    )
                                    // No holder is written here apart from closing the menu; the
                                    // device is simply passed to the callback.
                                    DropdownMenuItem(
                                        text = DeviceListSlots.sourceScheduleItemText,
                                        onClick = {
                                            writeMenuFor(menuFor, null)
                                            onSourceSchedule(device)
                                        },
                                    )
    }
}
