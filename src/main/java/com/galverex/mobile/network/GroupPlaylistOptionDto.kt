package com.galverex.mobile.network

/** A playlist that can be sent to a group. */
data class GroupPlaylistOptionDto(
    val id: String,
    val name: String,
)
