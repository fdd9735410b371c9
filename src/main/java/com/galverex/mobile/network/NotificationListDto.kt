package com.galverex.mobile.network

/** The customer's notifications and how many are unread. */
data class NotificationListDto(
    val items: List<NotificationDto> = emptyList(),
    val unreadCount: Int = 0,
)
