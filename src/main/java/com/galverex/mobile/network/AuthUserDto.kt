/*
 * Carries a user record read with Gson; organization and partner fields may be null, and
 * SerializedName fixes the partnerDesignation JSON key regardless of the property name.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class AuthUserDto(
    val id: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val organizationId: String?,
    val partnerId: String? = null,
    val partnerCode: String? = null,
    @SerializedName("partnerDesignation") val partnerDesignation: String? = null,
    val partnerDistrict: String? = null,
    val name: String? = null,
    val mustChangePassword: Boolean? = null,
)
