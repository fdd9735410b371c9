/*
 * Draws the eye icon for a password field from a shared Boolean state: while the state is true it
 * shows the crossed-out eye with the description "Hide password", otherwise the open eye with
 * "Show password".
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityIcon(
    private val showPasswordState: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // The state is read during composition, so changing it elsewhere recomposes the icon, and
        // image and description come from the same read, keeping them matched.
        Icon(
            imageVector = if (readShowPassword(showPasswordState)) Icons.Filled.VisibilityOff
            else Icons.Filled.Visibility,
            contentDescription = if (readShowPassword(showPasswordState)) "Hide password" else "Show password",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The flag the eye follows: true while the password is shown in clear. */
private fun readShowPassword(state: MutableState<Boolean>): Boolean = state.value
