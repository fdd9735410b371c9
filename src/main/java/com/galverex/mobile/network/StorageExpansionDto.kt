package com.galverex.mobile.network

/** Paid extra space, valid until an ISO date-time with offset. */
data class StorageExpansionDto(
    val sizeGb: Int,
    val validUntil: String,
)
