package com.galverex.mobile.network

/**
 * A special schedule to create or update: which display (null for all of them) plays which
 * playlist, in which daily windows (or all day), on which weekdays (1 = Monday … 7 = Sunday; none
 * means every day) and between which dates (yyyy-MM-dd, open when null).
 */
data class CreateSpecialScheduleRequest(
    val name: String,
    val deviceId: String?,
    val playlistId: String,
    val timeWindows: List<TimeWindowDto> = emptyList(),
    val fullDay: Boolean = false,
    val daysOfWeek: List<Int> = emptyList(),
    val startDate: String? = null,
    val endDate: String? = null,
)
