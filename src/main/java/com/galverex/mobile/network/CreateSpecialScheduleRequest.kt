package com.galverex.mobile.network

/** A special schedule to create or update. */
data class CreateSpecialScheduleRequest(
    val name: String,
    val deviceId: String?,
    val playlistId: String,
)
