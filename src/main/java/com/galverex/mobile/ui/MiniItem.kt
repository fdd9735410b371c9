package com.galverex.mobile.ui

/** One media item shown in the mini player. */
internal data class MiniItem(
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
