package com.galverex.mobile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galverex.mobile.network.DeviceDto

class OrientationSaveButton(
    private val device: DeviceDto,
    private val pickOrientation: MutableState<String>,
    private val showOrientationSupport: MutableState<Boolean>,
    private val orientationTarget: MutableState<DeviceDto?>
) {

    @Composable
    fun Content() {
        // Keyed on device only: the cached lambda is rebuilt when the device changes, but the
        // picked orientation is read at click time, so the latest choice is used.
        val onClick = remember(device) {
            {
                // A changed orientation asks for confirmation; an unchanged one clears the target.
                if (readPickOrientation(pickOrientation) != device.orientation) {
                    writeShowOrientationSupport(showOrientationSupport, true)
                }
                // The first branch writes a different state, so exactly one of the two branches
                // runs per click.
                if (readPickOrientation(pickOrientation) == device.orientation) {
                    writeOrientationTarget(orientationTarget, null)
                }
            }
        }
        TextButton(
            onClick = onClick,
            content = DeviceListSlots.orientationSaveText,
        )
    }
}
