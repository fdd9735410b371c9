package com.galverex.mobile.ui

/** Bookkeeping for ad slots, keyed by slot. */
class DisplayAdSlots {
    /**
     * Both maps start empty, and callers read and write them directly.
     */
    val last: MutableMap<String, Long> = mutableMapOf()
    val played: MutableMap<String, Int> = mutableMapOf()
}
