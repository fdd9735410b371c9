package com.galverex.mobile.ui

/** Un message à afficher sur l'écran. */
data class ScreenMessage(
    val id: String,
    val text: String,
    val fullScreen: Boolean,
    val emergency: Boolean,
    val textColor: Long,
    val backgroundColor: Long,
    val endsAtMs: Long,
)
