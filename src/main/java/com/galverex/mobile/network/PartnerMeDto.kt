/*
 * Holds a partner profile; only id is required, the other six fields default to null.
 */
package com.galverex.mobile.network

data class PartnerMeDto(
    val id: String,
    val userId: String? = null,
    val partnerCode: String? = null,
    val designation: String? = null,
    val district: String? = null,
    val name: String? = null,
    val photoUrl: String? = null,
)
