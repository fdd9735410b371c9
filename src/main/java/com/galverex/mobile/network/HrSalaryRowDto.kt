/*
 * One salary row keyed by id, where only id is required and approved and paid default to false.
 */
package com.galverex.mobile.network

data class HrSalaryRowDto(
    val id: String,
    val partnerId: String? = null,
    val partnerName: String? = null,
    val partnerCode: String? = null,
    val amount: Double? = null,
    val approved: Boolean = false,
    val paid: Boolean = false,
)
