/*
 * Carries one HR partner record as plain data: only id is required, other fields default to null,
 * and active defaults to true.
 */
package com.galverex.mobile.network

data class HrPartnerDto(
    val id: String,
    val partnerCode: String? = null,
    val name: String? = null,
    val designation: String? = null,
    val state: String? = null,
    val district: String? = null,
    val mobile1: String? = null,
    val email: String? = null,
    val active: Boolean = true,
    val photoUrl: String? = null,
)
