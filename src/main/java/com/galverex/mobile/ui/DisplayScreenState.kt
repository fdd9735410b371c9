package com.galverex.mobile.ui

/** Snapshot of everything the display screen currently shows. */
data class DisplayScreenState(
    val planEnded: Boolean = false,
    val poweredOff: Boolean = false,
    val sleeping: Boolean = false,
    val onAtMs: Long? = null,
    val source: ScreenSource? = null,
    val messages: List<ScreenMessage> = emptyList(),
    val widgets: List<ScreenWidget> = emptyList(),
    val ads: List<ScreenAd> = emptyList(),
    val clockOffsetMs: Long = 0L,
    val nowPlaying: NowPlayingAnchor? = null,
)
