/*
 * Holds one unread count, which is 0 when no value is supplied.
 */
package com.galverex.mobile.network

data class ChatUnreadDto(val count: Int = 0)
