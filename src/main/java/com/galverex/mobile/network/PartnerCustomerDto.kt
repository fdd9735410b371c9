/*
 * Holds a customer's id and name, with an optional photo URL.
 */
package com.galverex.mobile.network

data class PartnerCustomerDto(
    val id: String,
    val name: String,
    val photoUrl: String? = null,
)
