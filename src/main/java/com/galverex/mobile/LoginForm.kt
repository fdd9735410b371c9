/*
 * Runs a customer sign-in screen with two modes, chosen by resetToken. While resetToken is blank,
 * the form asks for email and password; while it holds a token, it asks only for a new password.
 * signIn hands loginSubmit the state holders, and a non-blank resetToken left in them switches the
 * form to reset mode. setNewPassword sends the new password under that token, clears the reset
 * fields and signs in again. Each request sets loading, which disables both buttons while it runs.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ChangePasswordRequest
import com.galverex.mobile.network.ForgotPasswordRequest
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.launch

/**
 * The customer sign-in form: email and password through [loginSubmit], "Forgot password?", and the
 * new-password step of an account that signed in with a temporary password.
 */
@Composable
fun LoginForm(
    sessionStore: SessionStore,
    onLoggedIn: (String, String?, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Email is a plain delegated var because only this function writes it. The other fields are
    // holders so that loginSubmit or PasswordField can write them.
    var email by remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Filled by loginSubmit when the account must choose a new password before it is signed in.
    val resetCurrent = remember { mutableStateOf("") }
    val resetToken = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // Derived on each recomposition, so clearing resetToken by itself switches the form back to
    // sign-in.
    val resetting = resetToken.value.isNotBlank()

    // The email is trimmed here, so loginSubmit never sees surrounding spaces; the password is
    // passed as typed.
    suspend fun signIn() = loginSubmit(
        sessionStore, email.trim(), onLoggedIn, loading, error, notice, password, resetCurrent, resetToken,
    )

    // Sends the new password, authorised by the token of the temporary login, then signs in with it.
    suspend fun setNewPassword() {
        loading.value = true
        error.value = null
        val changed = try {
            ApiClient.setToken(resetToken.value)
            ApiClient.create().setPasswordAfterReset(ChangePasswordRequest(resetCurrent.value, newPassword.value))
            true
        } catch (t: Exception) {
            error.value = parseApiError(t)
            false
        } finally {
            // The temporary token is never kept; a successful sign-in sets the new one.
            ApiClient.setToken(null)
            loading.value = false
        }
        // On failure the reset fields stay, so the user can correct the new password and try again
        // under the same token.
        if (!changed) return
        // The new password is copied into the sign-in field before the reset fields are cleared.
        // The following signIn therefore uses it, and the form returns to sign-in mode.
        password.value = newPassword.value
        resetCurrent.value = ""
        resetToken.value = ""
        signIn()
    }

    // Clears both the error and any earlier notice, so only this request's outcome shows.
    suspend fun forgotPassword() {
        loading.value = true
        error.value = null
        notice.value = null
        try {
            val res = ApiClient.create().forgotPasswordByEmail(ForgotPasswordRequest(email.trim()))
            // A reply without a message key falls back to a fixed prompt.
            notice.value = res.data["message"] ?: "Check your email for a password reset link"
        } catch (t: Exception) {
            error.value = parseApiError(t)
        } finally {
            loading.value = false
        }
    }

    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (resetting) "Choose a new password" else "Sign in",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (resetting) {
            PasswordField(newPassword, showPassword, "New password")
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            PasswordField(password, showPassword, "Password")
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // The checks run top to bottom. In reset mode, a blank new password stops at the first
        // branch; otherwise it is sent. In sign-in mode, a blank email or password, including one
        // of only spaces, shows an error, and only then is signIn launched.
        Button(
            onClick = {
                when {
                    resetting && newPassword.value.isBlank() -> error.value = "Enter a new password"
                    resetting -> scope.launch { setNewPassword() }
                    email.isBlank() || password.value.isBlank() -> error.value = "Enter your email and password"
                    else -> scope.launch { signIn() }
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label while a request runs, and the disabled button blocks
            // another tap.
            if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(if (resetting) "Set new password" else "Sign in")
        }
        // Forgot password is hidden in reset mode. It needs an email first, which is trimmed
        // before sending.
        if (!resetting) {
            TextButton(
                onClick = {
                    if (email.isBlank()) error.value = "Enter your email first"
                    else scope.launch { forgotPassword() }
                },
                enabled = !loading.value,
            ) { Text("Forgot password?") }
        }
    }
}

/**
 * One show flag serves both the sign-in and the new-password field, so the visibility chosen in
 * one mode carries into the other.
 */
@Composable
private fun PasswordField(value: MutableState<String>, show: MutableState<Boolean>, label: String) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { show.value = !show.value }) { PasswordVisibilityIcon(show).Content() }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
