/*
 * Sorts displays into the device list's filters by activation and reachability.
 */
package com.galverex.mobile.ui

import com.galverex.mobile.network.DeviceDto

/** Which displays the device list shows. */
enum class DeviceFilter(val label: String) {
    ALL("All"),
    ONLINE("Online"),
    OFFLINE("Offline"),
    NOT_ACTIVATED("Not activated");

    /**
     * Reachability counts only for activated displays, so an unactivated one matches only ALL and
     * NOT_ACTIVATED.
     */
    fun matches(device: DeviceDto): Boolean = when (this) {
        ALL -> true
        ONLINE -> device.activated && device.isReachable
        OFFLINE -> device.activated && !device.isReachable
        NOT_ACTIVATED -> !device.activated
    }
}
