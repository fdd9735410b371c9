package com.galverex.mobile.ui

/** Un widget ancré dans un coin de l'écran. */
data class ScreenWidget(
    val id: String,
    val corner: String,
    val heightRatio: Float,
    val opacity: Float,
    val clock: ScreenClock? = null,
    val imageUrl: String? = null,
)
