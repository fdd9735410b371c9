package com.galverex.mobile.ui

import androidx.compose.ui.graphics.Color

/** Une étoile : direction, distance de départ, taille et couleur. */
private class Star(
    val angle: Float,
    val startDistance: Float,
    val start: Float,
    val radiusDp: Float,
    val color: Color,
)
