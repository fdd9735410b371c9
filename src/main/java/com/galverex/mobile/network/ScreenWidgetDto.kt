package com.galverex.mobile.network

/** A corner widget: kind "clock" or "picture", opacity in percent. */
data class ScreenWidgetDto(
    val id: String? = null,
    val kind: String? = null,
    val position: String? = null,
    val heightRatio: Double? = null,
    val opacity: Int? = null,
    val clock: ScreenClockDto? = null,
    val image: ScreenImageDto? = null,
)
