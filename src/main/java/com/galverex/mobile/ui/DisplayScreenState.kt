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

/** One media item shown in the mini player. */
private data class MiniItem(
    val key: String,
    val name: String?,
    val isVideo: Boolean,
    val url: String?,
    val durationMs: Long,
    val fitToScreen: Boolean,
    val transitionType: String,
    val transitionDurationMs: Long,
    val animated: Boolean = false,
    val animationHoldMs: Long? = null,
    val muted: Boolean = false,
    val mediaId: String? = null,
    val videoLengthMs: Long? = null,
)
