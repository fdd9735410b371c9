/*
 * Carries one help request; only id is required, the rest default to null.
 */
package com.galverex.mobile.network

data class PartnerHelpRequestDto(
    val id: String,
    val type: String? = null,
    val status: String? = null,
    val details: String? = null,
    val partnerId: String? = null,
    val createdAt: String? = null,
)
