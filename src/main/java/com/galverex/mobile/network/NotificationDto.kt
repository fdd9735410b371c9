package com.galverex.mobile.network

/** One notification. */
data class NotificationDto(
    val id: String,
    val title: String,
    val body: String? = null,
    val readAt: String? = null,
    val createdAt: String? = null,
)
