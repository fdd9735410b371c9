package com.galverex.mobile.ui

/**
 * Suspending stage that returns its active flag unchanged and does nothing else.
 */
internal suspend fun transitionStagePassThrough(active: Boolean): Boolean = active
