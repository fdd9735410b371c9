package com.galverex.mobile.network

/** A playlist's media ids, in playing order. */
data class SetPlaylistItemsRequest(
    val mediaIds: List<String>,
)
