package com.galverex.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galverex.mobile.ui.Neon

/**
 * The fixed icon and labels of the device list's menus, buttons and dialogs. They capture nothing,
 * so each is built once and shared by every row.
 */
internal object DeviceListSlots {
    /** The overflow button of a device card. */
    val menuButtonIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MoreVert, "Display menu", tint = Neon.textDim) }
    val renameItemText: @Composable () -> Unit = { Text(stringResource(R.string.rename)) }
    val orientationItemText: @Composable () -> Unit = { Text("Orientation") }
    val sourceScheduleItemText: @Composable () -> Unit = { Text("Source schedule") }
    /** The rename dialog's title and its confirm button. */
    val renameDialogTitle: @Composable () -> Unit = { Text("Rename display") }
    val renameSaveText: @Composable RowScope.() -> Unit = { Text("Save") }
    /** Every dismiss button of these dialogs. */
    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /** The orientation dialog's title and its confirm button (OrientationSaveButton). */
    val orientationDialogTitle: @Composable () -> Unit = { Text("Display orientation") }
    val orientationSaveText: @Composable RowScope.() -> Unit = { Text("Save") }
}
