package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Son tercihi süreçte yaşar: ekran kapanıp açılınca sessize dönmesin.
internal object MiniPlayerSound { var on by mutableStateOf(true) }
