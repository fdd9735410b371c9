/*
 * Customer id and name, with an optional photo URL that defaults to null.
 */
package com.galverex.mobile.network

data class AssumedCustomerDto(
    val id: String,
    val name: String,
    val photoUrl: String? = null,
)
