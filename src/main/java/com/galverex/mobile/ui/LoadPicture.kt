package com.galverex.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Loads the picture for a picture widget from [url]. */
internal fun loadPicture(url: String): ImageBitmap? = WidgetPictures.load(url)
