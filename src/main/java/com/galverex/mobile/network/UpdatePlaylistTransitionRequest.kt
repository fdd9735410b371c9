package com.galverex.mobile.network

/** The effect between a playlist's items. */
data class UpdatePlaylistTransitionRequest(
    val transition: String,
)
