/*
 * Holds a required status string and an optional review note that defaults to null.
 */
package com.galverex.mobile.network

data class ReviewHelpRequest(
    val status: String,
    val reviewNote: String? = null
)
