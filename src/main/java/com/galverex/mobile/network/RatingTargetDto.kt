/*
 * Holds a rating target, which has a required id and an optional name and partner code.
 */
package com.galverex.mobile.network

data class RatingTargetDto(
    val id: String,
    val name: String? = null,
    val partnerCode: String? = null,
)
