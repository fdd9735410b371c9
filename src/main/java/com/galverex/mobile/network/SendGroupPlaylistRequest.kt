package com.galverex.mobile.network

/** Sends one playlist to every display of a group. */
data class SendGroupPlaylistRequest(
    val playlistId: String,
)
