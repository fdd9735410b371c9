/*
 * Carries a required name and designation; the other six strings default to "full_time", "morning"
 * or empty.
 */
package com.galverex.mobile.network

data class CreateWorkingPartnerRequest(
    val name: String,
    val designation: String,
    val partnerType: String = "full_time",
    val state: String = "",
    val district: String = "",
    val mobile1: String = "",
    val email: String = "",
    val shift: String = "morning",
)
