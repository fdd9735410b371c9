/*
 * Pairs a month with a score, and both may be null.
 */
package com.galverex.mobile.network

data class MonthlyRatingDto(
    val month: String? = null,
    val score: Double? = null,
)
