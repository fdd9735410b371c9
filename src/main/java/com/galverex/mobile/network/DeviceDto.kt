package com.galverex.mobile.network

import java.time.Instant

data class DeviceDto(
    val id: String,
    val name: String,
    val status: String,
    val lastHeartbeatAt: String?,
    val activated: Boolean,
    val isOnline: Boolean = false,
    val spaceName: String?,
    val hierarchyNodeId: String?,
    val fingerprintHash: String?,
    val orientation: String = "landscape",
    val aspectRatio: String = "16:9",
    val oneTimeActivation: Boolean = false,
    val readOnly: Boolean = false,
    val subscriptionStatus: String? = null,
    val subscriptionStatusLabel: String? = null,
    val planLabel: String? = null,
    val sourceInputs: List<SourceInputDto>? = null,
    val currentSourceInputId: String? = null,
    // Power control fields are optional and default to null.
    val powerControl: String? = null,
    val screenOn: Boolean? = null,
    val runningPlaylistId: String? = null,
    val runningPlaylistName: String? = null,
    // The plan ran out: the display shows the renew stage.
    val planEnded: Boolean = false,
    // Off by its power schedule until scheduledOnAt (ISO instant); sleeping is the schedule's sleep.
    val scheduledOff: Boolean = false,
    val scheduledOnAt: String? = null,
    val sleeping: Boolean = false,
    // The playlist chosen for the display, which wins over the running one.
    val chosenPlaylistId: String? = null,
    val chosenPlaylistName: String? = null,
    val apartment: String? = null,
    val organizationName: String = "",
) {
    /** True when the device is flagged online or its last heartbeat
     *  parses and is at most two minutes old. */
    val isReachable: Boolean
        get() {
            // The online flag wins even when the heartbeat is missing or stale.
            if (isOnline) return true
            val ts = lastHeartbeatAt ?: return false
            // A timestamp that Instant.parse rejects counts as unreachable instead of throwing.
            val seenAt = runCatching { Instant.parse(ts).toEpochMilli() }.getOrNull()
                ?: return false
            // The window is 120,000 ms; a heartbeat stamped in the future gives a negative gap and
            // counts as reachable.
            return System.currentTimeMillis() - seenAt <= 2 * 60_000L
        }
}
