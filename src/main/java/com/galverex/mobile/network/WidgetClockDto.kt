package com.galverex.mobile.network

/** The options of a clock widget; the offset is the display's time zone in minutes from UTC. */
data class WidgetClockDto(
    val hour24: Boolean,
    val showSeconds: Boolean,
    val showDate: Boolean,
    val utcOffsetMinutes: Int,
)
