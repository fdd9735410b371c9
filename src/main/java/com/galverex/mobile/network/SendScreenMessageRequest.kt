package com.galverex.mobile.network

/** An instant message for one or more displays: "ticker" or "fullscreen", shown for a number of minutes. */
data class SendScreenMessageRequest(
    val deviceIds: List<String>,
    val text: String,
    val durationMinutes: Int,
    val style: String,
    val emergency: Boolean,
)
