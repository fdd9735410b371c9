/*
 * Pairs the current password with the replacement password in one request body.
 */
package com.galverex.mobile.network

data class ChangeOwnPasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
