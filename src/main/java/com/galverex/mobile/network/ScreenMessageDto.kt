package com.galverex.mobile.network

/** An instant message on a display; style is "ticker" or "fullscreen", endsInMs is the time left. */
data class ScreenMessageDto(
    val id: String? = null,
    val text: String? = null,
    val style: String? = null,
    val emergency: Boolean? = null,
    val textColor: String? = null,
    val backgroundColor: String? = null,
    val endsInMs: Long? = null,
)
