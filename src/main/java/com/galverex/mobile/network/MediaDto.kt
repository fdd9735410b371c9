package com.galverex.mobile.network

/** One media item of a playlist; type is "image" or "video", url is absolute. */
data class MediaDto(
    val id: String,
    val name: String? = null,
    val type: String? = null,
    val mimeType: String? = null,
    val url: String? = null,
    val durationSeconds: Int? = null,
)
