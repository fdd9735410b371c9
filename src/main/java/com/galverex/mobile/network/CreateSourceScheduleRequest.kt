package com.galverex.mobile.network

/** Schedules a display's switch to a source input for a daily window, HH:mm to HH:mm. */
data class CreateSourceScheduleRequest(
    val sourceInputId: String,
    val startTime: String,
    val endTime: String,
)
