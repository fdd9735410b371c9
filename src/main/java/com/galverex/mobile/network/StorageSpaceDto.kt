package com.galverex.mobile.network

/** The organization's space: its usage against the plan plus the active expansions. */
data class StorageSpaceDto(
    val usedBytes: Long = 0,
    val totalBytes: Long = 0,
    val availableBytes: Long = 0,
    val activeExpansions: List<StorageExpansionDto> = emptyList(),
)
