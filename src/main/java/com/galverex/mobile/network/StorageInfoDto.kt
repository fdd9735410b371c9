package com.galverex.mobile.network

/** The organization's storage. */
data class StorageInfoDto(
    val usedBytes: Long = 0,
    val totalBytes: Long = 0,
    val space: StorageSpaceDto = StorageSpaceDto(),
    val plans: StoragePlansDto = StoragePlansDto(),
    val requests: List<StorageRequestDto> = emptyList(),
)
