package com.galverex.mobile.network

/** The picture of a picture widget. */
data class ScreenImageDto(
    val url: String? = null,
)
