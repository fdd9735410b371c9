/*
 * Loads the image through ImageCache under next.key and discards the returned result.
 */
package com.galverex.mobile.ui

internal suspend fun preloadImage(next: MiniItem, url: String) {
    ImageCache.load(next.key, url)
}
