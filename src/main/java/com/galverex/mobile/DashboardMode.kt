package com.galverex.mobile

/**
 * The five dashboard sections.
 */
enum class DashboardMode { HOME, DEVICES, PLAYLISTS, SCHEDULES, GROUPS }
