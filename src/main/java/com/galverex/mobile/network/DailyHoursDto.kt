/*
 * Pairs an optional date string with an hours value that defaults to 0.0.
 */
package com.galverex.mobile.network

data class DailyHoursDto(val date: String? = null, val hours: Double = 0.0)
