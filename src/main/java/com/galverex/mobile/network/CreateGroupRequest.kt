package com.galverex.mobile.network

/** A new group's name and displays. */
data class CreateGroupRequest(
    val name: String,
    val deviceIds: List<String> = emptyList(),
)
