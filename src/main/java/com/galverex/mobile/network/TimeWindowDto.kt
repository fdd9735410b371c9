package com.galverex.mobile.network

/** A daily time window, HH:mm to HH:mm. */
data class TimeWindowDto(
    val startTime: String,
    val endTime: String,
)
