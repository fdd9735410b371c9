package com.galverex.mobile.network

/** One media item of a playlist. */
data class MediaDto(
    val id: String,
    val name: String? = null,
    val type: String? = null,
    val url: String? = null,
    val durationSeconds: Int? = null,
)
