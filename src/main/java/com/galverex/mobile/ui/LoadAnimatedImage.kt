/*
 * Returns the Drawable that ImageCache.loadAnimation gives for the URL under item.key.
 */
package com.galverex.mobile.ui

import android.graphics.drawable.Drawable

internal suspend fun loadAnimatedImage(item: MiniItem, url: String): Drawable {
    return ImageCache.loadAnimation(item.key, url)
}
