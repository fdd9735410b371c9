package com.galverex.mobile.network

/** A new playlist's name. */
data class CreatePlaylistRequest(
    val name: String,
)
