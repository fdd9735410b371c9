/*
 * Provides two password forms built on one file-private PasswordField, whose trailing icon flips a
 * shown flag between plain and masked text. PasswordForm checks both fields for emptiness and
 * passes them to a plain callback. CustomerPasswordForm runs a suspending callback in its own
 * coroutine scope, disables its button until the call ends and shows any failure as an error.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** A password field whose trailing [icon] toggles [shown]. */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String, shown: MutableState<Boolean>, icon: @Composable () -> Unit) {
    // This PasswordField is private to this file, so it does not clash with the one of the same
    // name in LoginForm.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = { shown.value = !shown.value }) { icon() } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Change password: the current and the new one. An empty field is refused before [onSubmit]. */
@Composable
fun PasswordForm(onSubmit: (current: String, new: String) -> Unit) {
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    val showCurrent = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }
    // Each icon is created once with its flag; the flag, not the icon, decides whether the text is
    // masked.
    val currentIcon = remember { PasswordFormShowCurrentIcon(showCurrent) }
    val newIcon = remember { PasswordFormShowNewIcon(showNew) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PasswordField(current, { current = it }, "Current password", showCurrent) { currentIcon() }
        PasswordField(newPassword, { newPassword = it }, "New password", showNew) { newIcon() }
        // The check is isEmpty, not isBlank, so a password of only spaces passes on to onSubmit.
        // An empty field sets the error and submits nothing.
        Button(
            onClick = {
                if (current.isEmpty() || newPassword.isEmpty()) error = "Enter the current and the new password."
                else onSubmit(current, newPassword)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Change password") }
    }
}

/**
 * A new password for the customer being viewed, set without the current one. An empty field is
 * refused; a failure of [onSubmit] shows under the title.
 */
@Composable
fun CustomerPasswordForm(onSubmit: suspend (new: String) -> Unit) {
    // The scope belongs to this composition, so leaving the screen cancels a pending onSubmit.
    val scope = rememberCoroutineScope()
    var newPassword by remember { mutableStateOf("") }
    val showNew = remember { mutableStateOf(false) }
    val newIcon = remember { PasswordFormShowNewIcon(showNew) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        PasswordField(newPassword, { newPassword = it }, "New password", showNew) { newIcon() }
        Button(
            enabled = !saving,
            onClick = {
                if (newPassword.isEmpty()) {
                    error = "Enter the new password."
                } else {
                    // saving goes true before the launch, so a second tap during the call finds
                    // the button disabled; the old error is cleared at the same time.
                    saving = true
                    error = null
                    scope.launch {
                        // A failure shows its parsed message. Success leaves the typed password in
                        // the field, and saving ends false either way.
                        runCatching { onSubmit(newPassword) }.onFailure { error = it.parseApiError() }
                        saving = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Set password") }
    }
}
