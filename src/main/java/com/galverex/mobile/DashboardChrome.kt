/*
 * Builds the dashboard's shared chrome: the bottom tab bar, the header's add and overflow menus,
 * and the back-press guard at the home screen. Each DashboardMode maps through glyph() to one
 * DashboardGlyphKind, and the bottom bar draws that kind's label and icon. Both menus keep their
 * open flag locally and close before running the picked callback, so a callback that changes the
 * screen never leaves a menu open. PressBackAgainToExit acts only while its caller passes atHome =
 * true.
 */
package com.galverex.mobile

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.ui.Neon
import com.galverex.mobile.ui.NeonNavItem

/** The glyphs of the dashboard's header and bottom bar; the label is what a screen reader says. */
enum class DashboardGlyphKind(val label: String, val icon: ImageVector) {
    /**
     * The label is both the text under a bottom-bar tab and the spoken description of a
     * DashboardGlyph, so changing it changes both.
     */
    Alerts("Notifications", Icons.Filled.Notifications),
    Settings("Subscription", Icons.Filled.Settings),
    Home("Monitor", Icons.Filled.Home),
    Devices("Devices", Icons.Filled.Tv),
    Playlists("Playlists", Icons.Filled.PlayCircle),
    Schedules("Schedules", Icons.Filled.Event),
    Groups("Groups", Icons.Filled.Workspaces),
}

@Composable
fun DashboardGlyph(kind: DashboardGlyphKind, tint: Color, size: Dp) {
    Icon(kind.icon, contentDescription = kind.label, tint = tint, modifier = Modifier.size(size))
}

/**
 * The when has no else branch, so a new DashboardMode entry will not compile until it is mapped to
 * a glyph here.
 */
private fun DashboardMode.glyph() = when (this) {
    DashboardMode.HOME -> DashboardGlyphKind.Home
    DashboardMode.DEVICES -> DashboardGlyphKind.Devices
    DashboardMode.PLAYLISTS -> DashboardGlyphKind.Playlists
    DashboardMode.SCHEDULES -> DashboardGlyphKind.Schedules
    DashboardMode.GROUPS -> DashboardGlyphKind.Groups
}

/** The bottom navigation over [NAV_MODES]; the home in the middle is drawn featured. */
@Composable
fun DashboardBottomBar(selected: DashboardMode, onSelect: (DashboardMode) -> Unit) {
    // navigationBarsPadding keeps the tabs above the system navigation bar, and SpaceEvenly
    // spreads however many modes NAV_MODES holds across the width.
    Row(
        modifier = Modifier.fillMaxWidth().background(Neon.surface).navigationBarsPadding().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs appear in NAV_MODES order, and only the HOME mode is built as featured, whatever
        // its position.
        NAV_MODES.forEach { mode ->
            val item = NeonNavItem(mode.glyph().label, mode.glyph().icon, featured = mode == DashboardMode.HOME)
            val active = mode == selected
            // One tint colours the icon, the label and, for the featured tab, its halo, so the
            // selected tab is cyan throughout.
            val tint = if (active) Neon.cyan else Neon.muted
            // The selected and Tab semantics let a screen reader announce which tab is current;
            // clickable calls onSelect even for the tab that is already selected.
            Column(
                modifier = Modifier
                    .semantics { this.selected = active; role = Role.Tab }
                    .clickable { onSelect(mode) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A featured tab gets a 44 dp circle of its tint at 18% opacity behind a 28 dp
                // icon; other tabs draw a bare 24 dp icon.
                Box(
                    modifier = if (item.featured) Modifier.size(44.dp).background(tint.copy(alpha = 0.18f), CircleShape) else Modifier,
                    contentAlignment = Alignment.Center,
                ) {
                    // No description here, because the label Text below gives the spoken name,
                    // which clickable merges into the tab.
                    Icon(item.icon, contentDescription = null, tint = tint, modifier = Modifier.size(if (item.featured) 28.dp else 24.dp))
                }
                Text(item.label, color = tint, fontSize = 11.sp)
            }
        }
    }
}

/** The header's "+" menu of what can be added. */
@Composable
fun dashboardMgmtMenu(
    addDisplay: () -> Unit,
    addGroup: () -> Unit,
    addPlaylist: () -> Unit,
    addSchedule: () -> Unit,
) {
    // Each menu instance keeps its own open flag, so the add and overflow menus never share state.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.Add, "Add", tint = Neon.muted) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The list order is the menu order; each item closes the menu first and then runs its
            // action.
            listOf(
                "Add display" to addDisplay,
                "Add group" to addGroup,
                "Add playlist" to addPlaylist,
                "Add schedule" to addSchedule,
            ).forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
            }
        }
    }
}

/** The header's overflow menu; the show* flags hide the entries a caller doesn't offer. */
@Composable
fun dashboardGlobalMenu(
    showHelp: Boolean,
    showChangePassword: Boolean,
    showLogout: Boolean,
    onSubscription: () -> Unit,
    onControls: () -> Unit,
    onHelp: () -> Unit,
    onChangePassword: () -> Unit,
    onLogout: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreHoriz, "More", tint = Neon.muted) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // listOfNotNull drops each entry whose takeIf failed, so Subscription and Controls
            // always show and the rest follow their flags. For example, showHelp = false,
            // showChangePassword = true, showLogout = false gives Subscription, Controls, Change
            // password.
            listOfNotNull(
                "Subscription" to onSubscription,
                "Controls" to onControls,
                ("Help" to onHelp).takeIf { showHelp },
                ("Change password" to onChangePassword).takeIf { showChangePassword },
                ("Sign out" to onLogout).takeIf { showLogout },
            ).forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
            }
        }
    }
}

/** At home, a first back press only warns; a second one within two seconds closes the app. */
@Composable
fun PressBackAgainToExit(atHome: Boolean) {
    val context = LocalContext.current
    // Zero means no warning has been given yet. The value survives recomposition but starts again
    // at zero when this leaves composition.
    var warnedAt by remember { mutableLongStateOf(0L) }
    // While disabled, this handler does not take the back press, so presses away from the home
    // screen behave as usual.
    BackHandler(enabled = atHome) {
        // uptimeMillis is monotonic, so changing the wall clock cannot shorten or stretch the
        // two-second window.
        val now = SystemClock.uptimeMillis()
        // Example: a warning at 10 000 ms and a press at 11 500 ms gives 1 500, under 2 000, so
        // the activity finishes. A press at 12 500 ms instead gives 2 500 and warns again. If the
        // context is not an Activity, the second press does nothing.
        if (warnedAt != 0L && now - warnedAt < 2_000) {
            (context as? Activity)?.finish()
        } else {
            warnedAt = now
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
        }
    }
}
