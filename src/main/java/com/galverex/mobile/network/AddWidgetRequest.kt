package com.galverex.mobile.network

/** A new corner widget: a clock with its options, or a picture by its web address. */
data class AddWidgetRequest(
    val kind: String,
    val position: String,
    val clock: WidgetClockDto? = null,
    val imageUrl: String? = null,
)
