/*
 * Suspends until ImageCache.load returns an ImageBitmap for the URL, keyed by item.key.
 */
package com.galverex.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadImage(item: MiniItem, url: String): ImageBitmap {
    return ImageCache.load(item.key, url)
}
