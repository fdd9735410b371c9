/*
 * Renders the signed-in dashboard. DeviceDashboard first checks a chain of local flags, and if one
 * is set it shows that full-screen screen in place of everything else and returns early. Otherwise
 * it draws a Scaffold whose header, bottom bar and body follow dashboardMode, which the caller
 * owns and changes through onDashboardModeChange. Device data, loading state, errors and messages
 * come from the shared MobileViewModel, while the unread notification count is polled from
 * ApiClient in the background. Header menu taps feed counters into the embedded Groups, Playlists
 * and Schedules screens, and the notification, help and password dialogs are composed after the
 * Scaffold, on top of it.
 */
package com.galverex.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.network.AdminResetPasswordRequest
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.DeviceFilter
import com.galverex.mobile.ui.DeviceFilterBar
import com.galverex.mobile.ui.Neon
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The order of icons in the bottom nav. */
val NAV_MODES = listOf(
    DashboardMode.DEVICES, DashboardMode.PLAYLISTS, DashboardMode.HOME,
    DashboardMode.SCHEDULES, DashboardMode.GROUPS,
)

/** The signed-in dashboard shell. */
@Composable
fun DeviceDashboard(
    vm: MobileViewModel,
    sessionStore: SessionStore,
    dashboardMode: DashboardMode,
    onDashboardModeChange: (DashboardMode) -> Unit,
    playlistListRefresh: Int,
    onDeviceClick: (DeviceDto) -> Unit,
    onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    onLogout: () -> Unit,
    /** Non-null when viewing a customer organization; null for your own org. */
    customerOrganizationId: String? = null,
    /** The customer's name shown in the top bar, or null. */
    customerName: String? = null,
) {
    // These overlay flags use plain remember, so unlike deviceFilter they reset to false if the
    // activity is recreated. Each one is read either in the early-return chain below or in the
    // dialogs at the end.
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showSubscription by remember { mutableStateOf(false) }
    var showInstantMessage by remember { mutableStateOf(false) }
    var showWidgets by remember { mutableStateOf(false) }
    var showPowerSchedule by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    var showAddDisplay by remember { mutableStateOf(false) }
    // A non-null value routes to the activation screen. It receives a device id from openDevice or
    // a serial from the subscription and add-display screens.
    var activationId by remember { mutableStateOf<String?>(null) }
    // A non-null value selects the device whose source schedule is shown full screen. The device
    // list's onSourceSchedule sets it.
    var sourceScheduleFor by remember { mutableStateOf<DeviceDto?>(null) }
    val scope = rememberCoroutineScope()
    // Drives the header badge. It is written both by the polling loop and by the notifications
    // popup's dismiss callback.
    var unreadCount by remember { mutableStateOf(0) }
    /** Create triggers for the embedded Groups, Playlists and Schedules screens. */
    var groupCreateTrigger by remember { mutableStateOf(0) }
    var playlistCreateTrigger by remember { mutableStateOf(0) }
    var scheduleCreateTrigger by remember { mutableStateOf(0) }
    /** Which status the device list shows — set by tapping a dashboard stat card or by the
     *  in-list filter bar. Saved so it survives navigating away and back. */
    var deviceFilter by rememberSaveable { mutableStateOf(DeviceFilter.ALL) }
    // True exactly when customerOrganizationId is null. It gates the header's management, alert
    // and settings actions as well as the activation routing in openDevice.
    val isCustomer = customerOrganizationId == null
    // Devices that are not activated yet open the activation screen when isCustomer is set.
    val openDevice: (DeviceDto) -> Unit = { d ->
        if (!d.activated && isCustomer) activationId = d.id else onDeviceClick(d)
    }

    // Polls the unread notification count every 20 seconds; failures count as 0.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once and runs until DeviceDashboard leaves
        // composition. Because it sits before the early returns below, polling continues while a
        // full-screen overlay is shown.
        while (true) {
            // Any exception and any response with null data both become 0, which hides the badge
            // rather than keeping the last count.
            unreadCount = runCatching {
                ApiClient.create().listNotifications().data?.unreadCount ?: 0
            }.getOrElse { 0 }
            delay(20_000)
        }
    }

    // The overlays are checked in this fixed order and the first match wins. For example,
    // ControlsScreen sets showInstantMessage while showControls stays true. The instant-message
    // check comes first and takes over, and backing out clears only showInstantMessage, which
    // brings Controls back.
    if (showSubscription) {
        BackHandler {
            showSubscription = false
        }
        // Activating from the subscription screen clears its flag and sets activationId, so the
        // next composition falls through to the activation screen.
        com.galverex.mobile.ui.SubscriptionScreen(
            onBack = { showSubscription = false },
            onActivateDisplay = { serial ->
                showSubscription = false
                activationId = serial
            },
        )
        // Returning here skips the Scaffold and every dialog further down, so none of them are
        // composed while this screen is up.
        return
    }
    if (showInstantMessage) {
        BackHandler {
            showInstantMessage = false
        }
        com.galverex.mobile.ui.InstantMessageScreen(onBack = { showInstantMessage = false })
        return
    }
    if (showWidgets) {
        BackHandler {
            showWidgets = false
        }
        com.galverex.mobile.ui.WidgetsScreen(onBack = { showWidgets = false })
        return
    }
    if (showPowerSchedule) {
        BackHandler {
            showPowerSchedule = false
        }
        com.galverex.mobile.ui.PowerScheduleScreen(onBack = { showPowerSchedule = false })
        return
    }
    // The screen receives the chosen device's id and name, and its close callback nulls
    // sourceScheduleFor to return to the dashboard.
    sourceScheduleFor?.let { d ->
        BackHandler {
            sourceScheduleFor = null
        }
        com.galverex.mobile.ui.SourceScheduleScreen(d.id, d.name) { sourceScheduleFor = null }
        return
    }
    if (showControls) {
        com.galverex.mobile.ui.ControlsScreen(
            session = sessionStore,
            onBack = { showControls = false },
            onInstantMessage = { showInstantMessage = true },
            onWidgets = { showWidgets = true },
            onPowerSchedule = { showPowerSchedule = true },
        )
        return
    }
    if (showAddDisplay) {
        // When the add-display screen hands over a serial, its flag is cleared, activationId is
        // set, and vm.refreshDevices is called before the activation screen appears.
        com.galverex.mobile.ui.AddDisplayScreen(
            onBack = { showAddDisplay = false },
            onOpenActivation = { serial ->
                showAddDisplay = false
                activationId = serial
                vm.refreshDevices()
            },
        )
        return
    }
    // This check comes last, so any other overlay flag that is still set takes precedence.
    // Finishing activation clears the id and calls vm.refreshDevices before the dashboard is shown
    // again.
    activationId?.let { id ->
        com.galverex.mobile.ui.DisplayActivationScreen(id) {
            activationId = null
            vm.refreshDevices()
        }
        return
    }

    // This is a when expression with no else, so adding a DashboardMode value requires a branch
    // here. HOME is titled Monitor rather than by its mode name.
    val dashSection = when (dashboardMode) {
        DashboardMode.HOME -> "Monitor"
        DashboardMode.DEVICES -> "Devices"
        DashboardMode.PLAYLISTS -> "Playlists"
        DashboardMode.SCHEDULES -> "Schedules"
        DashboardMode.GROUPS -> "Groups"
    }

    // The header uses customerName when given, else a fallback that depends on the mode, and
    // brandMode is on only for HOME. Picking DEVICES in the bottom bar resets the filter only when
    // coming from another mode, so tapping it again keeps the current filter.
    Scaffold(
        topBar = {
            com.galverex.mobile.ui.NeonHeader(
                section = dashSection,
                orgName = customerName,
                orgFallback = if (dashboardMode == DashboardMode.HOME) "GalveRex" else "MY",
                brandMode = dashboardMode == DashboardMode.HOME,
                actions = {
                    if (isCustomer) {
                        // addDisplay opens the add-display screen. The other actions bump a
                        // counter instead of setting a Boolean, so every tap yields a new value,
                        // including the second and later taps.
                        dashboardMgmtMenu(
                            addDisplay = { showAddDisplay = true },
                            addGroup = { groupCreateTrigger++ },
                            addPlaylist = { playlistCreateTrigger++ },
                            addSchedule = { scheduleCreateTrigger++ },
                        )
                        IconButton(onClick = { showNotifications = true }) {
                            Box {
                                DashboardGlyph(DashboardGlyphKind.Alerts, Neon.muted, size = 24.dp)
                                // Unread badge.
                                if (unreadCount > 0) {
                                    // The badge is an 18 dp box with 9 dp corners, which makes a
                                    // circle. Counts above 9 collapse: 12 shows 9+, while 5 shows
                                    // 5.
                                    Box(modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(top = 3.dp, end = 3.dp)
                                        .size(18.dp)
                                        .background(Neon.attention, androidx.compose.foundation.shape.RoundedCornerShape(9.dp)),
                                        contentAlignment = Alignment.Center) {
                                        Text(if (unreadCount > 9) "9+" else "$unreadCount",
                                            color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                        IconButton(onClick = { showSubscription = true }) {
                            DashboardGlyph(DashboardGlyphKind.Settings, Neon.muted, size = 24.dp)
                        }
                    }
                    dashboardGlobalMenu(
                        showHelp = true,
                        showChangePassword = true,
                        showLogout = true,
                        onSubscription = { showSubscription = true },
                        onControls = { showControls = true },
                        onHelp = { showHelp = true },
                        onChangePassword = { showPasswordDialog = true },
                        onLogout = onLogout,
                    )
                },
            )
        },
        bottomBar = {
            DashboardBottomBar(
                selected = dashboardMode,
                onSelect = { mode ->
                    if (mode == DashboardMode.DEVICES && dashboardMode != DashboardMode.DEVICES) {
                        // Entering the list always starts unfiltered.
                        deviceFilter = DeviceFilter.ALL
                    }
                    onDashboardModeChange(mode)
                },
            )
        },
        containerColor = Neon.background,
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            when (dashboardMode) {
                // A stat card tap sets deviceFilter and then switches mode directly rather than
                // through the bottom bar's onSelect, so the chosen filter is not reset to ALL.
                DashboardMode.HOME -> {
                    com.galverex.mobile.ui.NeonDashboardHome(
                        devices = vm.devices,
                        loading = vm.loading,
                        onShowDevices = { filter ->
                            deviceFilter = filter
                            onDashboardModeChange(DashboardMode.DEVICES)
                        },
                        onShowUnassigned = { onDashboardModeChange(DashboardMode.PLAYLISTS) },
                    )
                }

                DashboardMode.DEVICES -> {
                    // There are three states: a spinner only while loading with nothing to show
                    // yet, an empty message once loading ends with no devices, and otherwise the
                    // list. A reload with devices already present keeps the list visible.
                    if (vm.loading && vm.devices.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) { CircularProgressIndicator() }
                    } else if (vm.devices.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("No displays yet", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Displays appear here once GalveRex has activated them for you.",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    } else {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // The filter bar and the list share deviceFilter, so a tap in the bar
                            // re-filters the list below it.
                            DeviceFilterBar(
                                devices = vm.devices,
                                active = deviceFilter,
                                onSelect = { deviceFilter = it },
                            )
                            // Rename and rotate each call vm.updateDevice with null for the field
                            // they do not change and an empty completion lambda. The list's clicks
                            // go through openDevice, so unactivated devices may open activation
                            // instead of onDeviceClick.
                            DeviceList(
                                devices = vm.devices,
                                onDeviceClick = openDevice,
                                onRename = { d, name ->
                                    vm.updateDevice(d.id, name, null) {}
                                },
                                onRotate = { d, orientation ->
                                    vm.updateDevice(d.id, null, orientation) {}
                                },
                                onSourceSchedule = { d -> sourceScheduleFor = d },
                                filter = deviceFilter,
                            )
                        }
                    }
                }

                // refreshToken comes from the caller and createTrigger from the header menu. Each
                // bump is a new value the embedded screen can react to.
                DashboardMode.PLAYLISTS ->
                    com.galverex.mobile.ui.AllPlaylistsScreen(
                        embedded = true,
                        refreshToken = playlistListRefresh,
                        createTrigger = playlistCreateTrigger,
                        onOpenPlaylist = onOpenPlaylist,
                    )

                DashboardMode.GROUPS -> {
                    // onBack does nothing here; leaving Groups happens through the bottom bar.
                    com.galverex.mobile.ui.GroupsListScreen(
                        onBack = {},
                        onOpenGroup = onOpenGroup,
                        embedded = true,
                        createTrigger = groupCreateTrigger,
                    )
                }

                DashboardMode.SCHEDULES ->
                    com.galverex.mobile.ui.SpecialSchedulesScreen(
                        createTrigger = scheduleCreateTrigger,
                    )
            }
        }

            // Errors and messages surface as a dismissible bar at the bottom.
            com.galverex.mobile.ui.FlashNotice(
                message = vm.error ?: vm.message,
                isError = vm.error != null,
                onDismissed = { vm.clearError(); vm.message = null },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }

    // Dismissing zeroes the badge at once, then fetches the real count in the composition's
    // coroutine scope, where failures again give 0.
    if (showNotifications) {
        com.galverex.mobile.ui.NotificationsPopup(onDismiss = {
            showNotifications = false
            unreadCount = 0
            scope.launch {
                unreadCount = runCatching {
                    ApiClient.create().listNotifications().data?.unreadCount ?: 0
                }.getOrElse { 0 }
            }
        })
    }


    // The empty Text rows with top padding act as spacers between the paragraphs of the scrollable
    // help text.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Close") } },
            title = { Text("GalveRex help") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text("New to GalveRex? Head to signage.example and check the help section for guidance.")
                    Text("", modifier = Modifier.padding(top = 8.dp))
                    Text("Curious about pricing and offers? The Pricing page on signage.example shows current rates and plans for displays.")
                    Text("", modifier = Modifier.padding(top = 8.dp))
                    Text("Celebrating Ramazan Bayramı? Visit signage.example to watch the exclusive greetings video.")
                    Text("", modifier = Modifier.padding(top = 8.dp))
                    Text("Contact support: support@signage.example or call +00 000 000 00 00.")
                    Text("", modifier = Modifier.padding(top = 8.dp))
                    Text("We're on social media too — find us on Facebook, Instagram, YouTube, Twitter, and LinkedIn.")
                }
            },
        )
    }

    // confirmButton is empty because each form submits itself. The title and the form switch on
    // whether customerOrganizationId is set.
    if (showPasswordDialog) {
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false }) { Text("Close") }
            },
            title = {
                Text(
                    if (customerOrganizationId != null) "Customer password"
                    else "Change password",
                )
            },
            text = {
                if (customerOrganizationId != null) {
                    // customerOrganizationId must be in UUID form, since UUID.fromString throws
                    // IllegalArgumentException otherwise. The dialog closes only after
                    // adminResetPassword returns without throwing.
                    CustomerPasswordForm(onSubmit = { newPassword ->
                        ApiClient.create().adminResetPassword(
                            AdminResetPasswordRequest(UUID.fromString(customerOrganizationId), null, newPassword)
                        )
                        showPasswordDialog = false
                    })
                } else {
                    // The own-account form passes the current and new passwords to
                    // vm.changePassword and closes the dialog straight after that call.
                    PasswordForm { current, newPass ->
                        vm.changePassword(current, newPass)
                        showPasswordDialog = false
                    }
                }
            },
        )
    }
}
