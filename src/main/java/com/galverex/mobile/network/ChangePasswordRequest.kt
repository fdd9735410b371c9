package com.galverex.mobile.network

/** The current and the new password. */
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
