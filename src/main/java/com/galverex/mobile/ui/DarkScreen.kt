package com.galverex.mobile.ui

/**
 * How the display screen should be darkened: [poweredOff] for true black,
 * [sleeping] for the neon sleep look.
 */
data class DarkScreen(val poweredOff: Boolean, val sleeping: Boolean)
