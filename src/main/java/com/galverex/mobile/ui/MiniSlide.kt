/*
 * Pairs a MiniItem with a play number and a start offset in milliseconds.
 */
package com.galverex.mobile.ui

internal data class MiniSlide(
    val play: Int,
    val item: MiniItem,
    val startAtMs: Long = 0
)
