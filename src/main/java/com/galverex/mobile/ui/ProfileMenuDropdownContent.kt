/*
 * Builds the entries of a profile dropdown menu as composable items inside a column. Each item
 * first closes the menu by setting the shared expanded state to false, then runs its action: a
 * caller callback, a shared flag, a theme save on the coroutine scope, or the image picker.
 * Sources, Power off and Help appear only when their callbacks are non-null, while the other items
 * are always shown, in a fixed order. Labels read unreadCount, lightMode and passwordLabel, and
 * the items write showStorage and photoError for the caller to observe.
 */
package com.galverex.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The nullable callbacks decide which optional items are shown. The MutableState fields are shared
 * with the caller, so writes made here are seen by whatever renders the menu, the storage view and
 * the photo error.
 */
private class ProfileMenuDropdownContent(
    private val onChooseSourceInput: (() -> Unit)?,
    private val onPowerOff: (() -> Unit)?,
    private val onNotifications: () -> Unit,
    private val onSubscription: () -> Unit,
    private val scope: CoroutineScope,
    private val sessionStore: SessionStore,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val onChangePassword: () -> Unit,
    private val onHelp: (() -> Unit)?,
    private val onLogout: () -> Unit,
    private val expanded: MutableState<Boolean>,
    private val unreadCount: Int,
    private val showStorage: MutableState<Boolean>,
    private val lightMode: MutableState<Boolean>,
    private val photoError: MutableState<String?>,
    private val passwordLabel: String,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called where a column receiver is
     * in scope, such as a dropdown menu body.
     */
    @Composable
    fun ColumnScope.Content() {
        if (onChooseSourceInput != null) {
            // Each item sets expanded to false before running its action, so the menu is already
            // dismissed even if the action throws.
            DropdownMenuItem(
                text = { Text("Sources", fontSize = 12.sp) },
                onClick = {
                    expanded.value = false
                    onChooseSourceInput()
                },
                modifier = Modifier.height(38.dp),
            )
        }
        if (onPowerOff != null) {
            DropdownMenuItem(
                text = { Text("Power off", fontSize = 12.sp) },
                onClick = {
                    expanded.value = false
                    onPowerOff()
                },
                modifier = Modifier.height(38.dp),
            )
        }
        DropdownMenuItem(
            text = { NotificationsBadge(unreadCount) },
            onClick = {
                expanded.value = false
                onNotifications()
            },
            modifier = Modifier.height(38.dp),
        )
        DropdownMenuItem(
            text = { Text("Subscription", fontSize = 12.sp) },
            onClick = {
                expanded.value = false
                onSubscription()
            },
            modifier = Modifier.height(38.dp),
        )
        // This item calls no callback and only sets showStorage to true, so the caller must watch
        // that state to open the storage view.
        DropdownMenuItem(
            text = { Text("Storage usage", fontSize = 12.sp) },
            onClick = {
                expanded.value = false
                showStorage.value = true
            },
            modifier = Modifier.height(38.dp),
        )
        // The value saved is the opposite of lightMode as read at click time, so true saves false.
        // The save runs as a coroutine in scope, so the click handler returns without waiting for
        // it.
        DropdownMenuItem(
            text = { LightModeLabel(lightMode) },
            onClick = {
                expanded.value = false
                scope.launch { saveGalverexTheme(sessionStore, !lightMode.value) }
            },
            modifier = Modifier.height(38.dp),
        )
        // Any earlier photo error is cleared before the new attempt, so an old message does not
        // stay after a launch succeeds.
        DropdownMenuItem(
            text = { Text("Add or change photo", fontSize = 12.sp) },
            onClick = {
                expanded.value = false
                photoError.value = null
                try {
                    // The picker is asked for any image MIME type. The chosen Uri goes to the
                    // launcher's registered callback, not back to this handler.
                    imagePicker.launch("image/*")
                } catch (_: Throwable) {
                    // No activity on the device can handle the picker request
                    photoError.value = "No photo picker is available on this phone."
                }
            },
            modifier = Modifier.height(38.dp),
        )
        DropdownMenuItem(
            text = { PasswordLabel(passwordLabel) },
            onClick = {
                expanded.value = false
                onChangePassword()
            },
            modifier = Modifier.height(38.dp),
        )
        if (onHelp != null) {
            DropdownMenuItem(
                text = { Text("Help", fontSize = 12.sp) },
                onClick = {
                    expanded.value = false
                    onHelp()
                },
                modifier = Modifier.height(38.dp),
            )
        }
        DropdownMenuItem(
            text = { Text("Logout", fontSize = 12.sp) },
            onClick = {
                expanded.value = false
                onLogout()
            },
            modifier = Modifier.height(38.dp),
        )
    }
}
