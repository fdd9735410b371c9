package com.galverex.mobile.network

/** The scheduled switch in force: its input, until an ISO instant. */
data class ScreenSourceScheduleDto(
    val inputId: String? = null,
    val until: String? = null,
)
