/*
 * Renders one device row of a lazy list as a full-width card whose body is drawn by
 * DeviceCardContent for the row's DeviceDto; the callbacks and shared menu, rename and orientation
 * states held here pass through to it unchanged.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galverex.mobile.network.DeviceDto

class DeviceListItem(
    private val onDeviceClick: (DeviceDto) -> Unit,
    private val menuForState: MutableState<DeviceDto?>,
    private val onSourceSchedule: (DeviceDto) -> Unit,
    private val renameTargetState: MutableState<DeviceDto?>,
    private val renameNameState: MutableState<String>,
    private val orientationTargetState: MutableState<DeviceDto?>,
    private val pickOrientationState: MutableState<String>,
) {

    @Composable
    fun LazyItemScope.Content(index: Int, dto: DeviceDto, modifier: Modifier) {
        // The caller's modifier is chained after fillMaxWidth, so its own size or padding rules
        // apply on top of the full width.
        Card(
            modifier = Modifier.fillMaxWidth().then(modifier),
            content = { with(DeviceCardContent(
                onDeviceClick,
                dto,
                menuForState,
                onSourceSchedule,
                renameTargetState,
                renameNameState,
                orientationTargetState,
                pickOrientationState,
            )) { Content() } }
        )
    }
}
