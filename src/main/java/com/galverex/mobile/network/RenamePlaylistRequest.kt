package com.galverex.mobile.network

/** A playlist's new name. */
data class RenamePlaylistRequest(
    val name: String,
)
