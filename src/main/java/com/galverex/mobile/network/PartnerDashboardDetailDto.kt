/*
 * Holds one dashboard entry's identity fields plus lists of daily hours and monthly ratings, both
 * empty by default.
 */
package com.galverex.mobile.network

data class PartnerDashboardDetailDto(
    val id: String,
    val name: String? = null,
    val partnerCode: String? = null,
    val designation: String? = null,
    val dailyHours: List<DailyHoursDto> = emptyList(),
    val monthlyRatings: List<MonthlyRatingDto> = emptyList(),
)
