package com.galverex.mobile.network

/** A storage request and its payment state. */
data class StorageRequestDto(
    val id: String,
    val status: String,
)
