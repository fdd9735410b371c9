package com.galverex.mobile.network

/** The input a display shows; external is false while the player app is on screen. */
data class ScreenSourceDto(
    val currentInputId: String? = null,
    val label: String? = null,
    val external: Boolean? = null,
    val scheduled: ScreenSourceScheduleDto? = null,
)
