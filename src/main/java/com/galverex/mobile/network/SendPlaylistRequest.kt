package com.galverex.mobile.network

/** Sends a playlist to its display. */
data class SendPlaylistRequest(
    val immediate: Boolean = true,
)
