package com.galverex.mobile.network

/** Asks the server to mail a password reset to this address. */
data class ForgotPasswordRequest(
    val email: String,
)
