package com.galverex.mobile.network

/** An ad campaign running on a display; dates are yyyy-MM-dd, both inclusive. */
data class ScreenAdDto(
    val campaignId: String? = null,
    val mediaId: String? = null,
    val name: String? = null,
    val type: String? = null,
    val url: String? = null,
    val durationSeconds: Int? = null,
    val playsPerDay: Int? = null,
    val startDate: String? = null,
    val endDate: String? = null,
)
