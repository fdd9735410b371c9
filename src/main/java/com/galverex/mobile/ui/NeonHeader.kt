/*
 * Draws the dashboard's top bar as one row: a weighted column with the section title over the
 * organization name, then the caller's action slot at the end. In brand mode the title is larger
 * and cyan.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The dashboard's top bar: the section (the brand at home), the organization, then the actions. */
@Composable
fun NeonHeader(
    section: String,
    orgName: String?,
    orgFallback: String,
    brandMode: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    // The background is set before statusBarsPadding, so it fills the area behind the status bar
    // while the content sits below it.
    Row(
        modifier = Modifier.fillMaxWidth().background(Neon.background).statusBarsPadding()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the width left over, which pushes the actions to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                section,
                color = if (brandMode) Neon.cyan else Neon.text,
                fontSize = if (brandMode) 22.sp else 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // A null or blank organization name shows orgFallback instead.
            Text(orgName?.takeIf { it.isNotBlank() } ?: orgFallback, color = Neon.textDim, fontSize = 12.sp)
        }
        actions()
    }
}
