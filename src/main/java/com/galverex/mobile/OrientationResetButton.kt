package com.galverex.mobile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galverex.mobile.network.DeviceDto

class OrientationResetButton(
    private val device: DeviceDto,
    private val pickOrientationState: MutableState<String>,
    private val showOrientationSupportState: MutableState<Boolean>,
    private val orientationTargetState: MutableState<DeviceDto?>
) {

    @Composable
    fun Content() {
        val dto = device
        val pickOrientation = pickOrientationState
        val showOrientationSupport = showOrientationSupportState
        val orientationTarget = orientationTargetState
        // Keyed on dto only: the cached lambda is rebuilt when the device changes, but the picked
        // orientation is read at click time, so the latest choice is used.
        val onClick = remember(dto) {
            {
                // A changed orientation asks for confirmation; an unchanged one clears the target.
                if (readPickOrientation(pickOrientation) != dto.orientation) {
                    writeShowOrientationSupport(showOrientationSupport, true)
                }
                // The first branch writes a different state, so exactly one of the two branches
                // runs per click.
                if (readPickOrientation(pickOrientation) == dto.orientation) {
                    writeOrientationTarget(orientationTarget, null)
                }
            }
        }
        TextButton(
            onClick = onClick,
            content = ComposableSingletonsMainActivityKt.lambda16,
        )
    }
}
