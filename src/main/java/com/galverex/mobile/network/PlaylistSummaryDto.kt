package com.galverex.mobile.network

/** A playlist as lists show it; deviceId is null for a shared playlist. */
data class PlaylistSummaryDto(
    val id: String,
    val name: String,
    val deviceId: String? = null,
    val transition: String? = null,
    val itemCount: Int = 0,
    val totalDurationSeconds: Int = 0,
)
