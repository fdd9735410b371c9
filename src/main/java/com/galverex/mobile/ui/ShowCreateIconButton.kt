/*
 * Puts a red plus icon button in a row whose only effect is to set the caller-owned showCreate
 * flag to true; nothing here sets it back to false.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ShowCreateIconButton(showCreate: MutableState<Boolean>) {
    // Opens the "create playlist" dialog.
    IconButton(onClick = { showCreate.value = true }) {
        // The string is the icon's content description for accessibility services.
        Icon(Icons.Rounded.Add, "New playlist", tint = Neon.red)
    }
}
