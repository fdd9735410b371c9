package com.galverex.mobile.network

/** A display's daily sleep: off at offTime, on again at onTime (both "HH:mm"). */
data class PowerScheduleDto(
    val offTime: String,
    val onTime: String,
)
