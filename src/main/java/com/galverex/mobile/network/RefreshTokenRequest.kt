package com.galverex.mobile.network

/** Trades a refresh token for a new access token. */
data class RefreshTokenRequest(
    val refreshToken: String,
)
