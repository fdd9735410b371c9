package com.galverex.mobile.network

/** An accepted upload, to name in the upload call. */
data class UploadIntentDto(
    val uploadId: String,
)
