/*
 * Groups a partner's ChatMessageDto list into one thread; messages defaults to an empty list, not
 * null.
 */
package com.galverex.mobile.network

data class ChatThreadDto(
    val partnerCode: String? = null,
    val partnerName: String? = null,
    val messages: List<ChatMessageDto> = emptyList(),
)
