package com.galverex.mobile.ui

/**
 * Warms ImageCache for the next item; the loaded bitmap is discarded here.
 */
private suspend fun preloadImage(next: MiniItem, url: String) {
    ImageCache.load(next.key, url)
}
