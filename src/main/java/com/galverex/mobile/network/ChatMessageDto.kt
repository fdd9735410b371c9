/*
 * One chat message; every field, including attachmentUrl, is nullable and defaults to null.
 */
package com.galverex.mobile.network

data class ChatMessageDto(
    val id: String? = null,
    val body: String? = null,
    val fromPartnerCode: String? = null,
    val createdAt: String? = null,
    val attachmentUrl: String? = null,
)
