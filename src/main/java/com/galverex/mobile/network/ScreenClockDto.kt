package com.galverex.mobile.network

/** How a clock widget reads; colours are #RRGGBB. */
data class ScreenClockDto(
    val hour24: Boolean? = null,
    val showSeconds: Boolean? = null,
    val showDate: Boolean? = null,
    val textColor: String? = null,
    val backgroundColor: String? = null,
    val utcOffsetMinutes: Int? = null,
)
