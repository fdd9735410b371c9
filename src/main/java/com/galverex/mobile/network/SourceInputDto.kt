package com.galverex.mobile.network

/** One source input of a display (HDMI, the player app...). */
data class SourceInputDto(
    val id: String,
    val label: String,
)
