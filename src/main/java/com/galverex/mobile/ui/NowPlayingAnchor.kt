package com.galverex.mobile.ui

/**
 * Where the display's slideshow is: item [index] (an ad when [isAd]) of [playlistId], started at
 * [startedAtMs] on the DEVICE clock.
 */
data class NowPlayingAnchor(
    val playlistId: String?,
    val mediaId: String,
    val index: Int,
    val isAd: Boolean,
    val startedAtMs: Long,
)
