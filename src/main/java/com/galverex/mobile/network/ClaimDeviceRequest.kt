package com.galverex.mobile.network

/** The code a display shows, to claim it for the organization. */
data class ClaimDeviceRequest(
    val code: String,
)
