package com.galverex.mobile.network

/** A group of displays as the list shows it. */
data class DeviceGroupSummaryDto(
    val id: String,
    val name: String,
    val deviceCount: Int = 0,
)
