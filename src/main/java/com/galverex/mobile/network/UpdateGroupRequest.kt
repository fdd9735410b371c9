package com.galverex.mobile.network

/** A group's new name and displays. */
data class UpdateGroupRequest(
    val name: String,
    val deviceIds: List<String> = emptyList(),
)
