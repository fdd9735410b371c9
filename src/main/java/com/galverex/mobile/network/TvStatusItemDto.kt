/*
 * Carries one playlist entry: only id must be supplied, and every other field defaults to null
 * when omitted.
 */
package com.galverex.mobile.network

data class TvStatusItemDto(
    val id: String,
    val mediaId: String? = null,
    val durationSeconds: Int? = null,
    val mediaName: String? = null,
    val mediaType: String? = null,
    val mediaUrl: String? = null,
    val transitionEffect: Map<String, Any>? = null,
    val animated: Boolean? = null,
    val mediaDurationMs: Long? = null
)
