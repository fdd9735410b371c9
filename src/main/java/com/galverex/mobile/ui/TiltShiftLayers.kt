package com.galverex.mobile.ui

import androidx.compose.ui.graphics.layer.GraphicsLayer

/** Calques du flou tilt-shift : doux et fort. */
private class TiltShiftLayers(val soft: GraphicsLayer, val strong: GraphicsLayer)
