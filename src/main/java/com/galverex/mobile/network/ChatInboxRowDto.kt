/*
 * One inbox conversation keyed by partnerCode; unreadCount defaults to zero, other fields to null.
 */
package com.galverex.mobile.network

data class ChatInboxRowDto(
    val partnerCode: String,
    val partnerName: String? = null,
    val lastBody: String? = null,
    val unreadCount: Int = 0,
    val updatedAt: String? = null,
)
