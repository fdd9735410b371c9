package com.galverex.mobile.network

/** Answer of the health probe. */
data class HealthResponse(
    val status: String? = null,
)
