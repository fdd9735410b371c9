/*
 * Holds a rating for a partner: an integer score for a month and year.
 */
package com.galverex.mobile.network

data class SubmitRatingRequest(
    val toPartnerId: String,
    val score: Int,
    val month: Int,
    val year: Int
)
