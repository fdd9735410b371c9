/*
 * Draws a circular profile photo and a profile button that opens a dropdown of account actions.
 * ProfileMenuButton keeps the photo path and a revision stamp in local state. It fills them from
 * the session store and a sync step when first composed, and updates them after the user picks an
 * image. ProfileAvatar loads the bitmap off the main thread whenever either value changes. The
 * import is handed an error state, and any message placed there is shown as a long toast and then
 * cleared.
 */
package com.galverex.mobile.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galverex.mobile.prefs.ProfileImageStorage
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the bitmap at imagePath clipped to a circle of the given size. While nothing is loaded it
 * falls back to the placeholder or to a person icon.
 */
@Composable
fun ProfileAvatar(
    imagePath: String?,
    revision: Long = 0L,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    placeholder: (@Composable () -> Unit)? = null
) {
    // Keying on both path and revision resets the bitmap to null whenever either changes, so the
    // old photo is not shown while the new one loads. A new revision also reloads a file rewritten
    // under the same path.
    val imageBitmap = remember(imagePath, revision) { mutableStateOf<ImageBitmap?>(null) }
    // A null or blank path clears the bitmap without reading anything. Otherwise decoding runs on
    // the IO dispatcher, and its result, which may be null, becomes the state.
    LaunchedEffect(imagePath, revision) {
        imageBitmap.value = if (imagePath.isNullOrBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) { loadImageBitmap(imagePath) }
        }
    }
    // A supplied placeholder replaces the whole circular box until a bitmap exists, and the return
    // skips the Box. Without a placeholder, the box shows the person icon instead.
    if (imageBitmap.value == null && placeholder != null) {
        placeholder()
        return
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        val imageBitmapValue = imageBitmap.value
        if (imageBitmapValue != null) {
            // Crop fills the circle. For example, a 400x300 image at 36dp is scaled until its
            // short side fills 36dp, and the overflow of the long side is trimmed.
            Image(
                bitmap = imageBitmapValue,
                contentDescription = "Profile photo",
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = "Profile",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Nullable callbacks decide which menu items exist. View and edit default to empty lambdas, so
 * they show unless null is passed. Help, about and sync default to null and stay hidden. A null or
 * blank changePasswordLabel hides the change-password item.
 */
@Composable
fun ProfileMenuButton(
    sessionStore: SessionStore,
    unreadCount: Int = 0,
    onViewProfile: (() -> Unit)? = {},
    onEditProfile: (() -> Unit)? = {},
    onChangePassword: () -> Unit,
    onLogout: () -> Unit,
    changePasswordLabel: String? = "Change password",
    onHelp: (() -> Unit)? = null,
    onAbout: (() -> Unit)? = null,
    avatar: (@Composable () -> Unit)? = null,
    avatarSize: Dp = 36.dp,
    onSync: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    val showStorage = remember { mutableStateOf(false) }
    // Path and revision start empty, so the avatar shows its placeholder or icon until the startup
    // effect or an import fills them.
    val imagePath = remember { mutableStateOf<String?>(null) }
    val imageRevision = remember { mutableStateOf(0L) }
    val lightMode = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // A cancelled pick delivers a null uri and is ignored. The import runs in this composable's
    // scope, so it is cancelled if the button leaves composition.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                importProfileImage(sessionStore, context, uri, imagePath, imageRevision, errorMessage)
            }
        }
    }

    // Keyed on sessionStore, so a new store instance cancels the old collection and starts
    // collecting from the new one. The switch then follows the stored value.
    LaunchedEffect(sessionStore) {
        sessionStore.lightMode.collect { enabled ->
            lightMode.value = enabled
        }
    }

    // Use a locally resolved copy of the stored photo first, then refresh it from the synced source.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per entry into composition. The resolved path is written
        // back to the store, and a null result leaves the path state empty. Stamping the revision
        // with the current time makes ProfileAvatar reload even when the path string has not
        // changed.
        val stored = sessionStore.loadProfileImagePath()
        val localized = ProfileImageStorage.resolveLocalPath(context, stored)
        if (localized != null) {
            sessionStore.saveProfileImagePath(localized)
            imagePath.value = localized
            imageRevision.value = System.currentTimeMillis()
        }
        // The sync runs on IO after the local copy is already on screen. A null or blank result
        // keeps the local path. A non-blank result replaces it in both the store and state, with a
        // fresh revision.
        val synced = withContext(Dispatchers.IO) { syncProfileImage(context) }
        if (!synced.isNullOrBlank()) {
            sessionStore.saveProfileImagePath(synced)
            imagePath.value = synced
            imageRevision.value = System.currentTimeMillis()
        }
    }
    // Setting the message back to null restarts this effect with nothing to show, so the same text
    // set again later produces a new toast.
    LaunchedEffect(errorMessage.value) {
        val message = errorMessage.value
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            errorMessage.value = null
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // The touch target is never below 48dp. For example, avatarSize 36dp gives max(48, 44) =
        // 48dp, while 56dp gives 64dp.
        IconButton(
            onClick = { showMenu.value = true },
            modifier = Modifier.size(maxOf(48.dp, avatarSize + 8.dp))
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                ProfileAvatar(
                    imagePath = imagePath.value,
                    revision = imageRevision.value,
                    size = avatarSize,
                    placeholder = avatar
                )
                // A 10dp red dot on the top-right corner, nudged 2dp outward, marks any count
                // above zero. The number itself appears only in the menu.
                if (unreadCount > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 2.dp, y = (-2).dp)
                            .size(10.dp)
                            .background(Color(0xFFD32F2F), CircleShape)
                    )
                }
            }
        }
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = { showMenu.value = false }
        ) {
            if (onHelp != null) {
                DropdownMenuItem(
                    text = { Text("Help center") },
                    onClick = {
                        showMenu.value = false
                        onHelp()
                    }
                )
            }
            if (onAbout != null) {
                DropdownMenuItem(
                    text = { Text("About Galverex") },
                    onClick = {
                        showMenu.value = false
                        onAbout()
                    }
                )
            }
            if (onViewProfile != null) {
                DropdownMenuItem(
                    text = { Text("View profile") },
                    onClick = {
                        showMenu.value = false
                        onViewProfile()
                    }
                )
            }
            if (onEditProfile != null) {
                DropdownMenuItem(
                    text = { Text("Edit profile") },
                    onClick = {
                        showMenu.value = false
                        onEditProfile()
                    }
                )
            }
            DropdownMenuItem(
                text = { Text("Change photo") },
                onClick = {
                    showMenu.value = false
                    launcher.launch("image/*")
                }
            )
            if (onSync != null) {
                DropdownMenuItem(
                    text = { Text("Sync notifications") },
                    onClick = {
                        showMenu.value = false
                        onSync()
                    }
                )
            }
            DropdownMenuItem(
                text = { Text("Notifications (${unreadCount})") },
                onClick = {
                    showMenu.value = false
                }
            )
            DropdownMenuItem(
                text = { Text("Storage") },
                onClick = {
                    showMenu.value = false
                    showStorage.value = true
                }
            )
            // Toggling sets local state first so the switch moves at once, then writes the choice
            // to the store in the background. The empty onClick means tapping the row text neither
            // changes the mode nor closes the menu.
            DropdownMenuItem(
                text = { Text("Light mode") },
                trailingIcon = {
                    Switch(
                        checked = lightMode.value,
                        onCheckedChange = { enabled ->
                            lightMode.value = enabled
                            scope.launch { sessionStore.setLightMode(enabled) }
                        }
                    )
                },
                onClick = { }
            )
            if (!changePasswordLabel.isNullOrBlank()) {
                DropdownMenuItem(
                    text = { Text(changePasswordLabel) },
                    onClick = {
                        showMenu.value = false
                        onChangePassword()
                    }
                )
            }
            DropdownMenuItem(
                text = { Text("Logout") },
                onClick = {
                    showMenu.value = false
                    onLogout()
                }
            )
        }
    }
    // The dialog is composed outside the menu Box, and both dismissing it and pressing Close clear
    // the flag.
    if (showStorage.value) {
        AlertDialog(
            onDismissRequest = { showStorage.value = false },
            confirmButton = {
                TextButton(onClick = { showStorage.value = false }) { Text("Close") }
            },
            title = { Text("Storage") },
            text = { Text("Manage local storage from Settings.") }
        )
    }
}
