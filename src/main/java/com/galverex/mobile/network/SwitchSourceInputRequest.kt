package com.galverex.mobile.network

/** Switches a display to one of its source inputs. */
data class SwitchSourceInputRequest(
    val sourceInputId: String,
)
