/*
 * Holds one special schedule record: a playlist with an optional fallback, tied to an optional
 * device, and limited by time windows and by day, week and month lists.
 */
package com.galverex.mobile.network

/**
 * Times, dates and timestamps stay as raw strings; omitted lists default to empty, fullDay to
 * false and isActive to true.
 */
data class SpecialScheduleDto(
    val id: String,
    val name: String,
    val deviceId: String?,
    val deviceName: String? = null,
    val spaceName: String? = null,
    val playlistId: String,
    val playlistName: String? = null,
    val fallbackPlaylistId: String? = null,
    val fallbackPlaylistName: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val timeWindows: List<TimeWindowDto> = emptyList(),
    val fullDay: Boolean = false,
    val daysOfWeek: List<Int> = emptyList(),
    val weeksOfMonth: List<Int> = emptyList(),
    val monthsOfYear: List<Int> = emptyList(),
    val startDate: String? = null,
    val endDate: String? = null,
    val isActive: Boolean = true,
    val isCurrent: Boolean = false,
    val updatedAt: String? = null
)
