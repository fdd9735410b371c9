package com.galverex.mobile.ui

/**
 * Decides how the display screen is darkened. A screen that is switched off
 * while online and with a running plan counts as dark; while offline a
 * sleeping screen is not darkened at all.
 */
fun darkScreenState(
    screenOn: Boolean?,
    planEnded: Boolean,
    poweredOff: Boolean,
    sleeping: Boolean,
    online: Boolean,
): DarkScreen {
    // A null screenOn never counts as switched off. Example: online, plan running, screenOn false,
    // not powered off gives DarkScreen(true, true).
    val screenSwitchedOff = !planEnded && screenOn == false && online
    val asleep = sleeping || (screenSwitchedOff && !poweredOff)
    // Offline, a sleeping screen wins even over poweredOff: nothing is darkened.
    if (asleep && !online) return DarkScreen(poweredOff = false, sleeping = false)
    return DarkScreen(poweredOff || screenSwitchedOff, asleep)
}
