/*
 * Bundles playlist-wide settings with its items; items defaults to an empty list, not null.
 */
package com.galverex.mobile.network

data class TvStatusPlaylistDto(
    val id: String,
    val name: String,
    val defaultDurationSeconds: Int? = null,
    val loop: Boolean? = null,
    val transition: TvStatusTransitionDto? = null,
    val items: List<TvStatusItemDto> = emptyList()
)
