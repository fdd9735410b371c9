/*
 * Holds one dashboard partner row; only id is required, other fields default to null, false or
 * true.
 */
package com.galverex.mobile.network

data class PartnerDashboardRowDto(
    val id: String,
    val name: String? = null,
    val partnerCode: String? = null,
    val designation: String? = null,
    val district: String? = null,
    val state: String? = null,
    val online: Boolean = false,
    val rating: Double? = null,
    val payrollActive: Boolean = true,
)
