package com.galverex.mobile.network

/** A preset size of extra space. */
data class StorageSizeDto(
    val sizeGb: Int,
    val label: String,
)
