package com.galverex.mobile.network

/** How many displays got the playlist. */
data class SendGroupPlaylistResponse(
    val sent: Int = 0,
)
