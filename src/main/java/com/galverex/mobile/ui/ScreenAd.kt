package com.galverex.mobile.ui

/**
 * Dates are kept as plain strings; no format is checked here.
 */
data class ScreenAd(
    val campaignId: String,
    // Identificativo del media associato; vuoto se non fornito.
    val mediaId: String = "",
    val name: String,
    val isVideo: Boolean,
    val url: String,
    val durationSeconds: Int,
    val playsPerDay: Int,
    // Finestra di programmazione dell'annuncio.
    val startDate: String,
    val endDate: String
)
