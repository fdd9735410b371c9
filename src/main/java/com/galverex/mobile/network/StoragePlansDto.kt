package com.galverex.mobile.network

/** What extra space can be bought: preset sizes, custom sizes in blocks, the months offered. */
data class StoragePlansDto(
    val sizes: List<StorageSizeDto> = emptyList(),
    val blockGb: Int = 50,
    val maxCustomGb: Int = 0,
    val pricePerBlock: Double = 0.0,
    val months: List<Int> = emptyList(),
)
