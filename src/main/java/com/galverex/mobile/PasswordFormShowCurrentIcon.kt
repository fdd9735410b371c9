/*
 * Draws the eye icon for the current-password field, chosen from the shared showCurrent state.
 * When the password is shown it uses VisibilityOff labelled "Hide password"; otherwise it uses
 * Visibility labelled "Show password".
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordFormShowCurrentIcon(
    private val showCurrent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (showCurrent.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (showCurrent.value) "Hide password" else "Show password",
        )
    }
}
