package com.galverex.mobile.network

/** One subscription plan as offered to the organization. */
data class SubscriptionPlanDto(
    val id: String,
    val label: String,
    val priceLabel: String? = null,
)
