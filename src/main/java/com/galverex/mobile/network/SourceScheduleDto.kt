package com.galverex.mobile.network

/** A scheduled switch of a display to one of its source inputs, daily from startTime to endTime (HH:mm). */
data class SourceScheduleDto(
    val id: String,
    val deviceId: String,
    val sourceInputId: String,
    val startTime: String,
    val endTime: String,
)
