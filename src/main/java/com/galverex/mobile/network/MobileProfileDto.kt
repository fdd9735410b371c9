package com.galverex.mobile.network

/** The signed-in customer. */
data class MobileProfileDto(
    val id: String,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val organizationName: String? = null,
)
