/*
 * Holds one media item's id, type, MIME type, byte size, version and URL.
 */
package com.galverex.mobile.network

data class OfflineMediaItemDto(
    val id: String,
    val type: String? = null,
    val mimeType: String? = null,
    val fileSize: Long = 0,
    val version: String? = null,
    val url: String? = null,
)
