package com.galverex.mobile.network

/** A group with its displays. */
data class DeviceGroupDetailDto(
    val id: String,
    val name: String,
    val devices: List<DeviceDto> = emptyList(),
)
