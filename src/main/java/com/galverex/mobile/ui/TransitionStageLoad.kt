package com.galverex.mobile.ui

/**
 * Suspending stage that passes the next item's key and source to ImageCache.load.
 */
internal suspend fun transitionStageLoad(next: MiniItem, source: String) {
    ImageCache.load(next.key, source)
}
