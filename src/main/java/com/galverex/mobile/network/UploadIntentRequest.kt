package com.galverex.mobile.network

/** Announces an upload of this size. */
data class UploadIntentRequest(
    val sizeBytes: Long,
)
