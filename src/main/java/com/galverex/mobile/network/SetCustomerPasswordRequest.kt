/*
 * Wraps one new password string, which has no default and cannot be null.
 */
package com.galverex.mobile.network

data class SetCustomerPasswordRequest(
    val newPassword: String
)
