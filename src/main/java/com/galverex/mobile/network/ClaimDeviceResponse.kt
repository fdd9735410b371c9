package com.galverex.mobile.network

/** The claimed display. */
data class ClaimDeviceResponse(
    val id: String,
    val name: String? = null,
    val activated: Boolean = false,
)
