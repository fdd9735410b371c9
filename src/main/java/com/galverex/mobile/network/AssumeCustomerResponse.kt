/*
 * Gson-mapped response with a required access token, plus an optional refresh token and customer.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class AssumeCustomerResponse(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String? = null,
    val customer: PartnerCustomerDto? = null,
)
