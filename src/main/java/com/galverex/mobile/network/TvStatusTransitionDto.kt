/*
 * Holds an optional transition type and an optional duration in fractional seconds.
 */
package com.galverex.mobile.network

data class TvStatusTransitionDto(
    val type: String? = null,
    val durationSeconds: Double? = null
)
