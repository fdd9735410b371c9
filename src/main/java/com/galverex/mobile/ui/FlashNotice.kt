package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** A message or error bar that goes away when tapped or after four seconds. */
@Composable
fun FlashNotice(message: String?, isError: Boolean, onDismissed: () -> Unit, modifier: Modifier = Modifier) {
    if (message == null) return
    val dismiss by rememberUpdatedState(onDismissed)
    // Keyed on the message, so a new one gets its full four seconds.
    LaunchedEffect(message) {
        delay(4_000)
        dismiss()
    }
    Surface(
        color = if (isError) Neon.red else Neon.green,
        contentColor = Color.White,
        shape = RoundedCornerShape(12.dp),
        modifier = modifier.fillMaxWidth().padding(12.dp).clickable { dismiss() },
    ) {
        Text(message, modifier = Modifier.padding(14.dp))
    }
}
