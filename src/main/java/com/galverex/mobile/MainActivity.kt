package com.galverex.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.media.MediaCache
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.ConsoleConnection
import com.galverex.mobile.network.DataWarmup
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.AppAppearance
import com.galverex.mobile.ui.AppUpdatePrompt
import com.galverex.mobile.ui.GroupDetailScreen
import com.galverex.mobile.ui.IntroGate
import com.galverex.mobile.ui.Neon
import com.galverex.mobile.ui.PilotNeonTheme
import com.galverex.mobile.ui.PlaylistEditorScreen
import com.galverex.mobile.ui.PlaylistListScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The launcher activity: the intro, then the app, in the stored light or dark look. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionStore = SessionStore(applicationContext)
        setContent {
            val light by AppAppearance.switchedOn(sessionStore).collectAsState(initial = null)
            PilotNeonTheme(light = light == true) {
                IntroGate { GalveRexApp(sessionStore) }
            }
        }
    }
}

@Composable
fun GalveRexApp(
    sessionStore: SessionStore,
    /** Credentials were already obtained by the caller — go straight to the dashboard. */
    skipLogin: Boolean = false,
    /** Called when the customer taps Sign out; replaces the built-in sign-out. */
    onSignOut: (() -> Unit)? = null,
    /** Passed through to the dashboard. */
    dashboardFilter: String? = null,
    /** Display name shown under the greeting; falls back to the stored value. */
    customerName: String? = null,
) {
    val scope = rememberCoroutineScope()
    val tokenState = remember { mutableStateOf<String?>(null) }
    var token by tokenState
    val signedInNameState = remember { mutableStateOf<String?>(null) }
    var signedInName by signedInNameState
    var bootstrapped by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Drop any leftover partner session unless the caller already signed in.
        if (!skipLogin) sessionStore.clearLegacyPartnerSession()
        signedInName = sessionStore.loadCustomerName()
        // Resolve the API endpoint once and persist it.
        val previous = sessionStore.loadApiBaseUrl()
        // The stored override is cleared; the previous value is only offered to
        // the probe.
        sessionStore.clearApiBaseUrl()
        val resolved = ApiUrlResolver.resolveReachable(preferred = previous)
        if (resolved != null) {
            sessionStore.saveApiBaseUrl(resolved)
        } else {
            // Nothing reachable: fall back to the default endpoint.
            ApiClient.setBaseUrl("https://api.example/api/v1/")
        }
        // The token is read only after the base URL is settled, so the first authenticated call
        // goes to the resolved endpoint.
        token = sessionStore.accessToken.first()
        ApiClient.setToken(token)
        // Let the API client refresh the access token through the session store.
        ApiClient.setTokenRefresher { sessionStore.refreshTokenOrNull() }
        // Set last: everything below the spinner assumes the endpoint, token and refresher are
        // already configured.
        bootstrapped = true
    }

    // Whenever the token changes, keep the API client and the global 401
    // handler in sync.
    LaunchedEffect(token) {
        ApiClient.setToken(token)
        // A 401 anywhere clears the stored session and the token; with skipLogin false that drops
        // the UI back to the login screen.
        AuthSession.setOnUnauthorized {
            scope.launch {
                clearSessionAndSignOut(sessionStore, tokenState)
            }
        }
    }

    val appContext = LocalContext.current.applicationContext

    // Background media sync every 60s while signed in.
    LaunchedEffect(token, bootstrapped) {
        if (token != null && bootstrapped) {
            while (true) {
                MediaCache.sync()
                delay(MediaCache.SYNC_INTERVAL_MS)
            }
        }
    }

    // Refresh the on-device data caches every 10 minutes while signed in;
    // failures are ignored. The first pass runs immediately.
    LaunchedEffect(token, bootstrapped) {
        if (token != null && bootstrapped) {
            while (true) {
                runCatching { DataWarmup.runForApp(appContext, DataWarmup.ALL_PARTS) }
                delay(600_000)
            }
        }
    }

    // The early return keeps the login screen and dashboard out of composition until startup has
    // finished.
    if (!bootstrapped) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { CircularProgressIndicator() }
        return
    }

    // With skipLogin the login screen is never shown, even if no token is stored.
    if (token.isNullOrBlank() && !skipLogin) {
        LoginScreen(sessionStore) { newToken, refreshToken, userName ->
            scope.launch {
                saveSessionAndSignIn(sessionStore, newToken, refreshToken, userName, signedInNameState, tokenState)
            }
        }
        return
    }
    // With skipLogin the token may not be in state yet: read it from storage
    // and show a spinner until it arrives, so the ViewModel is never created
    // without one.
    if (token.isNullOrBlank()) {
        // Keyed on Unit, so the read runs once while this branch stays in composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { token = sessionStore.accessToken.first() }
        if (token.isNullOrBlank()) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
            return
        }
    }
    // The ViewModel is created only once a token is present.
    val model: MobileViewModel = viewModel(factory = MobileViewModel.factory(ApiClient.create()))
    // React to console connection events while the dashboard is shown.
    DisposableEffect(model) {
        val listener: () -> Unit = {
            scope.launch {
                onConsoleEvent(sessionStore, model)
            }
        }
        ConsoleConnection.addListener(listener)
        // Removing the listener on dispose keeps a discarded model from receiving console events.
        onDispose { ConsoleConnection.removeListener(listener) }
    }

    // Keep the device list fresh every 10 seconds while the dashboard is shown.
    LaunchedEffect(model) {
        // The delay comes first, so the first device refresh happens 10s after the dashboard
        // appears, not immediately.
        while (true) {
            delay(10_000)
            model.refreshDevices()
        }
    }

    AppUpdatePrompt()

    var selectedDevice by remember { mutableStateOf<DeviceDto?>(null) }
    var selectedPlaylist by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
    var selectedGroup by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
    // Incrementing this tells the playlist list and dashboard to reload after an editor closes.
    var refreshTick by remember { mutableStateOf(0) }
    var fromDevice by remember { mutableStateOf(false) }
    // Current dashboard mode plus the mode history that system back walks
    // through before it may leave the dashboard.
    var dashboardMode by remember { mutableStateOf(DashboardMode.HOME) }
    val modeHistory = remember { mutableStateListOf<DashboardMode>() }

    // Copied to locals so the when branches below can smart-cast them to non-null.
    val device = selectedDevice
    val playlist = selectedPlaylist

    // An editor opened straight from the dashboard returns to the dashboard;
    // otherwise it returns to the device's playlist list and refreshes it.
    val closeEditorFromDevice: () -> Unit = {
        selectedPlaylist = null
        if (fromDevice) {
            // Clearing the device too sends the user back to the dashboard instead of the device's
            // playlist list.
            fromDevice = false
            selectedDevice = null
        } else {
            refreshTick++
        }
    }
    when {
        // Order matters: a device with a playlist must match before the playlist-only and
        // device-only branches, so the editor wins over the list screens.
        device != null && playlist != null -> {
            BackHandler { closeEditorFromDevice() }
            PlaylistEditorScreen(device, playlist, onDone = closeEditorFromDevice)
        }
        playlist != null -> {
            BackHandler {
                selectedPlaylist = null
                fromDevice = false
                refreshTick++
            }
            PlaylistEditorScreen(
                null,
                playlist,
                onDone = {
                    selectedPlaylist = null
                    fromDevice = false
                    refreshTick++
                },
            )
        }
        selectedGroup != null -> {
            BackHandler { selectedGroup = null }
            GroupDetailScreen(
                groupId = selectedGroup!!.id,
                onBack = { selectedGroup = null },
                onOpenDevice = {
                    selectedGroup = null
                    selectedDevice = it
                },
            )
        }
        device != null -> {
            BackHandler { selectedDevice = null }
            PlaylistListScreen(
                device,
                refreshTick,
                onBack = { selectedDevice = null },
                onOpenPlaylist = { selectedPlaylist = it },
            )
        }
        else -> {
            // System back returns to the previous mode (last in, first out);
            // at HOME with no history it falls through to the exit
            // confirmation below.
            val mode = dashboardMode
            val atHome = mode == DashboardMode.HOME && modeHistory.isEmpty()
            // Disabled at HOME with empty history so the back press reaches PressBackAgainToExit
            // instead of being consumed here.
            BackHandler(enabled = !atHome) {
                // An empty history falls back to HOME rather than leaving the dashboard.
                dashboardMode = modeHistory.removeLastOrNull() ?: DashboardMode.HOME
            }
            PressBackAgainToExit(atHome)
            DeviceDashboard(
                vm = model,
                sessionStore = sessionStore,
                dashboardMode = mode,
                onDashboardModeChange = { next ->
                    if (next != dashboardMode) {
                        // Removing next first keeps each mode in the history at most once.
                        // Example: HOME→A→B→A gives history [HOME, B]; back goes to B, then HOME.
                        modeHistory.remove(next)
                        modeHistory.add(dashboardMode)
                        dashboardMode = next
                    }
                },
                playlistListRefresh = refreshTick,
                onDeviceClick = { selectedDevice = it },
                onOpenPlaylist = { d, p ->
                    fromDevice = true
                    selectedDevice = d
                    selectedPlaylist = p
                },
                onOpenGroup = { selectedGroup = it },
                onLogout = onSignOut ?: {
                    scope.launch {
                        clearSessionAndSignOut(sessionStore, tokenState)
                    }
                    Unit
                },
                customerOrganizationId = dashboardFilter,
                // Prefer the name passed in by the caller over the stored one.
                customerName = customerName ?: signedInName,
            )
        }
    }
}

@Composable
fun LoginScreen(sessionStore: SessionStore, onLoggedIn: (String, String?, String) -> Unit) {
    // Dark theme for the sign-in form.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF38BDF8),
            onPrimary = Color(0xFF04111F),
            background = Color.Black,
            surface = Color.Black,
            onSurface = Color(0xFFE5E7EB),
            onSurfaceVariant = Color(0xFF9CA3AF),
            error = Neon.red,
            outline = Color(0xFF4B5563),
        ),
    ) {
        LoginForm(
            sessionStore = sessionStore,
            onLoggedIn = onLoggedIn,
            modifier = Modifier.background(Color.Black).statusBarsPadding(),
        )
    }
}
