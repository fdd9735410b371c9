package com.galverex.mobile.network

import java.util.UUID

/** A new password for a customer organization's user (its first user when userId is null). */
data class AdminResetPasswordRequest(
    val organizationId: UUID,
    val userId: UUID?,
    val newPassword: String,
)
