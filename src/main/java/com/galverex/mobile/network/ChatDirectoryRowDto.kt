/*
 * One directory row: a required partnerCode with an optional display name.
 */
package com.galverex.mobile.network

data class ChatDirectoryRowDto(
    val partnerCode: String,
    val name: String? = null,
)
