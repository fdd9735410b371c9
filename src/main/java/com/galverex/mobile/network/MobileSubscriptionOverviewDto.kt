package com.galverex.mobile.network

/** The subscription of the organization's displays. */
data class MobileSubscriptionOverviewDto(
    val devices: List<DeviceDto> = emptyList(),
    val plans: List<SubscriptionPlanDto> = emptyList(),
)
