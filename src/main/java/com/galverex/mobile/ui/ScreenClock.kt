package com.galverex.mobile.ui

/** Réglages d'une horloge ancrée sur un widget. */
data class ScreenClock(
    val hour24: Boolean,
    val showSeconds: Boolean,
    val showDate: Boolean,
    val textColor: Long,
    val backgroundColor: Long?,
    val utcOffsetMinutes: Int,
)
