/*
 * Lists offline media items with a totalBytes count, which default to empty and zero.
 */
package com.galverex.mobile.network

data class OfflineMediaDto(
    val items: List<OfflineMediaItemDto> = emptyList(),
    val totalBytes: Long = 0,
)
