package com.galverex.mobile.network

/** A playlist as lists show it. */
data class PlaylistSummaryDto(
    val id: String,
    val name: String,
    val itemCount: Int = 0,
    val totalDurationSeconds: Int = 0,
)
