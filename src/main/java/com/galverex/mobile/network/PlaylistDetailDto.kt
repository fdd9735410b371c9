package com.galverex.mobile.network

/** A playlist with its items. */
data class PlaylistDetailDto(
    val id: String,
    val name: String,
    val items: List<MediaDto> = emptyList(),
)
