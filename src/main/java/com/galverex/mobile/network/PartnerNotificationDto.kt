/*
 * Holds one notification; id, title and body are required, the rest nullable.
 */
package com.galverex.mobile.network

data class PartnerNotificationDto(
    val id: String,
    val type: String? = null,
    val title: String,
    val body: String,
    val readAt: String? = null,
    val createdAt: String? = null,
)
