/*
 * Wraps a single optional playlist status, which defaults to null when absent.
 */
package com.galverex.mobile.network

data class TvStatusDto(
    val playlist: TvStatusPlaylistDto? = null
)
