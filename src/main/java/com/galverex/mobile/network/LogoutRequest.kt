/*
 * Logout body that carries the refresh token under the JSON key refreshToken.
 */
package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

data class LogoutRequest(
    @SerializedName("refreshToken")
    val refreshToken: String,
)
