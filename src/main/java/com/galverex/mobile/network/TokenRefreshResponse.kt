package com.galverex.mobile.network

/** A new access token; the refresh token when the server rotates it. */
data class TokenRefreshResponse(
    val accessToken: String?,
    val refreshToken: String? = null,
)
