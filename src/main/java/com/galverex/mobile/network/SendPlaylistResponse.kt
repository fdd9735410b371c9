package com.galverex.mobile.network

/** Where a playlist was sent. */
data class SendPlaylistResponse(
    val deviceId: String? = null,
    val playlistId: String? = null,
)
