package com.galverex.mobile.network

/** A playlist with its items in playing order. */
data class PlaylistDetailDto(
    val id: String,
    val name: String,
    val deviceId: String? = null,
    val transition: String? = null,
    val items: List<MediaDto> = emptyList(),
)
