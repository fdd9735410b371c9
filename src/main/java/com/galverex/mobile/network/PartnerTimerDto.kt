/*
 * Every field has a default, so with no arguments elapsedMs is 0, running false and shiftOk true.
 */
package com.galverex.mobile.network

data class PartnerTimerDto(
    val elapsedMs: Long = 0,
    val running: Boolean = false,
    val sampledAt: String? = null,
    val shiftOk: Boolean = true,
    val daysThisMonth: Int = 0,
    val requiredDays: Int = 0,
)
