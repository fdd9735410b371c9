package com.galverex.mobile.network

/** The item a display plays, since startedAt on the server's clock. */
data class ScreenNowPlayingDto(
    val playlistId: String? = null,
    val mediaId: String? = null,
    val index: Int? = null,
    val startedAt: String? = null,
    val ad: Boolean? = null,
)
