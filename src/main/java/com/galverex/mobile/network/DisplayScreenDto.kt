package com.galverex.mobile.network

/** What a display shows on top of its content right now, as DisplayScreenRules reads it. */
data class DisplayScreenDto(
    val messages: List<ScreenMessageDto>? = null,
    val widgets: List<ScreenWidgetDto>? = null,
    val ads: List<ScreenAdDto>? = null,
    val source: ScreenSourceDto? = null,
    val nowPlaying: ScreenNowPlayingDto? = null,
    val power: ScreenPowerDto? = null,
    val planEnded: Boolean? = null,
    /** The server's clock, ISO instant in UTC. */
    val serverTime: String? = null,
)
