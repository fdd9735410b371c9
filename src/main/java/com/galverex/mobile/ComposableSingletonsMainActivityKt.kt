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
internal object ComposableSingletonsMainActivityKt {
    /** The overflow button of a device card. */
    val lambda8: @Composable () -> Unit = { Icon(Icons.Rounded.MoreVert, "Display menu", tint = Neon.textDim) }
    val lambda9: @Composable () -> Unit = { Text(stringResource(R.string.rename)) }
    val lambda10: @Composable () -> Unit = { Text("Orientation") }
    val lambda11: @Composable () -> Unit = { Text("Source schedule") }
    /** The rename dialog's title and its confirm button. */
    val lambda12: @Composable () -> Unit = { Text("Rename display") }
    val lambda13: @Composable RowScope.() -> Unit = { Text("Save") }
    /** Every dismiss button of these dialogs. */
    val lambda14: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /** The orientation dialog's title and its confirm button (OrientationResetButton). */
    val lambda15: @Composable () -> Unit = { Text("Display orientation") }
    val lambda16: @Composable RowScope.() -> Unit = { Text("Save") }
}
