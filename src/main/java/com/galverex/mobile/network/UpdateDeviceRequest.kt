package com.galverex.mobile.network

/** A rename or a new orientation; null fields stay as they are. */
data class UpdateDeviceRequest(
    val name: String? = null,
    val orientation: String? = null,
)
