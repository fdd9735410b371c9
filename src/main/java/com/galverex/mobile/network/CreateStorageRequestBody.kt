package com.galverex.mobile.network

/** Asks for more storage. */
data class CreateStorageRequestBody(
    val sizeGb: Int,
    val months: Int,
)
