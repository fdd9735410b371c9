package com.galverex.mobile.network

/** A display's power: off by command or, with bySleep, by its power schedule until onAt. */
data class ScreenPowerDto(
    val off: Boolean? = null,
    val bySleep: Boolean? = null,
    val onAt: String? = null,
)
