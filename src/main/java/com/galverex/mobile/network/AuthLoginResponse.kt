package com.galverex.mobile.network

/** Tokens and user of a successful login. */
data class AuthLoginResponse(
    val accessToken: String?,
    val refreshToken: String? = null,
    val user: AuthUserDto? = null,
)
