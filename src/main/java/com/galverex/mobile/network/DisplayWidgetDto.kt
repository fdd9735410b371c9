package com.galverex.mobile.network

/** A corner widget on a display: kind "clock" or "picture", position "top-left"… "bottom-right". */
data class DisplayWidgetDto(
    val id: String,
    val kind: String,
    val position: String,
)
