package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Thème "Neon" : palette claire ou sombre selon `isLight`, plus des accents fixes. */
object Neon {
    /**
     * Compose state read by every getter below, so flipping it recomposes all themed colors.
     */
    var isLight by mutableStateOf(false)

    val background get() = Color(if (isLight) 0xFFF2F5FA else 0xFF050914)
    val surface get() = Color(if (isLight) 0xFFFFFFFF else 0xFF0B1324)
    val card get() = Color(if (isLight) 0xFFFFFFFF else 0xFF0E1830)
    val outline get() = Color(if (isLight) 0xFFD5DDEA else 0xFF1E2B47)
    val text get() = Color(if (isLight) 0xFF0F172A else 0xFFEAF0FA)
    val textDim get() = Color(if (isLight) 0xFF5B6B86 else 0xFF8C9BB8)
    val titleSoft get() = Color(if (isLight) 0xFF334766 else 0xFFA9B8D6)

    /**
     * Unlike the fixed accents below, cyan follows the light or dark theme.
     */
    val cyan get() = Color(if (isLight) 0xFF0284C7 else 0xFF38BDF8)

    /** Quiet tint of the header's icons. */
    val muted get() = textDim

    /** Accents fixes, identiques en clair et en sombre. */
    val blue = Color(0xFF2F7BFF)
    val amber = Color(0xFFFFA41B)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFF43F5E)

    /** What calls for the user's attention, e.g. the unread badge. */
    val attention = amber
}
