package com.galverex.mobile.network

/** A storage request and its payment state ("pending_payment" until GalveRex receives it). */
data class StorageRequestDto(
    val id: String,
    val status: String,
    val sizeGb: Int = 0,
    val sizeLabel: String = "",
    val months: Int = 1,
    val totalAmount: Double = 0.0,
    val upiLink: String? = null,
)
