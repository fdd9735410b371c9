package com.galverex.mobile.ui

/** Source de l'écran : libellé, origine planifiée ou non, et fin éventuelle. */
data class ScreenSource(val label: String, val bySchedule: Boolean, val untilMs: Long?)
