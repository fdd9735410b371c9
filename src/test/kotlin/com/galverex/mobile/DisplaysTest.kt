package com.galverex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.ui.AddDisplayScreen
import com.galverex.mobile.ui.DeviceFilter
import com.galverex.mobile.ui.DeviceFilterBar
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.SourceScheduleScreen
import com.galverex.standin.StandIn
import com.galverex.standin.bool
import com.galverex.standin.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DisplaysTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()

    private lateinit var vm: MobileViewModel

    /** Signs the seeded customer in and shows the displays wired as DeviceDashboard wires them. */
    private fun showDisplays(adding: Boolean = false) {
        ApiClient.setToken(runBlocking {
            ApiClient.create().login(LoginRequest("customer@galverex.test", "customer-pass")).data!!.accessToken
        })
        vm = MobileViewModel(ApiClient.create())
        rule.setContent { Displays(vm, adding) }
    }

    @Composable
    private fun Displays(vm: MobileViewModel, startAdding: Boolean) {
        var filter by remember { mutableStateOf(DeviceFilter.ALL) }
        var adding by remember { mutableStateOf(startAdding) }
        var activationId by remember { mutableStateOf<String?>(null) }
        var sourceFor by remember { mutableStateOf<DeviceDto?>(null) }
        sourceFor?.let { d -> SourceScheduleScreen(d.id, d.name) { sourceFor = null }; return }
        if (adding) {
            AddDisplayScreen(onBack = { adding = false }, onOpenActivation = { adding = false; activationId = it; vm.refreshDevices() })
            return
        }
        activationId?.let { id -> DisplayActivationScreen(id) { activationId = null; vm.refreshDevices() }; return }
        Column {
            DeviceFilterBar(devices = vm.devices, active = filter, onSelect = { filter = it })
            DeviceList(
                devices = vm.devices,
                onDeviceClick = {},
                onRename = { d, name -> vm.updateDevice(d.id, name, null) {} },
                onRotate = { d, orientation -> vm.updateDevice(d.id, null, orientation) {} },
                onSourceSchedule = { d -> sourceFor = d },
                filter = filter,
            )
        }
    }

    /** Waits for [done], letting the main looper run the calls' results in between. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }

    private fun waitFor(text: String) = until { !gone(text) }

    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    private fun device(id: String) = StandIn.db.find("devices", id)!!

    /** Opens the overflow menu of the lobby display (the first row, d-1) and picks [entry]. */
    private fun lobbyMenu(entry: String) {
        until { rule.onAllNodesWithContentDescription("Display menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Display menu")[0].performClick()
        rule.onNodeWithText(entry).performClick()
    }

    @Test fun listShowsSeededDisplaysAndFilterBarFiltersThem() {
        showDisplays()
        waitFor("Lobby Screen")
        rule.onNodeWithText("Food Court").assertExists()
        rule.onNodeWithText("Entrance Kiosk").assertExists()
        rule.onNodeWithText("Online (1)").performClick()
        rule.waitForIdle()
        assertTrue(gone("Food Court") && gone("Entrance Kiosk") && !gone("Lobby Screen"))
        rule.onNodeWithText("Not activated (1)").performClick()
        rule.waitForIdle()
        assertTrue(gone("Lobby Screen") && gone("Food Court") && !gone("Entrance Kiosk"))
    }

    @Test fun renameChangesTheNameOnTheServerAndInTheList_blankIsRefused() {
        showDisplays()
        lobbyMenu("Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Main Hall")
        rule.onNodeWithText("Save").performClick()
        waitFor("Main Hall")
        assertEquals("Main Hall", device("d-1").str("name"))

        lobbyMenu("Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // The server refuses a blank name too, and the dashboard's error line shows why.
        vm.updateDevice("d-1", "   ", null) {}
        until { vm.error != null }
        assertEquals("Name cannot be empty", vm.error)
        assertEquals("Main Hall", device("d-1").str("name"))
    }

    @Test fun rotatingAsksForSupportThenSendsTheOrientation() {
        showDisplays()
        // The same orientation closes the dialog without asking.
        lobbyMenu("Orientation")
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        assertTrue(gone("Display orientation") && gone("Rotate"))

        lobbyMenu("Orientation")
        rule.onNodeWithText("Portrait").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Turn Lobby Screen to Portrait?")
        assertEquals("landscape", device("d-1").str("orientation"))
        rule.onNodeWithText("Rotate").performClick()
        until { device("d-1").str("orientation") == "portrait" }
        until { rule.onAllNodes(hasText("Display Orientation: Portrait")).fetchSemanticsNodes().size == 2 }
    }

    @Test fun claimingACodeThenActivatingShowsTheDisplayActivated() {
        showDisplays(adding = true)
        rule.onNode(hasSetTextAction()).performTextInput("NO-SUCH")
        rule.onNodeWithText("Claim display").performClick()
        waitFor("No display shows this code")
        rule.onNode(hasSetTextAction()).performTextReplacement("GX-4821")
        rule.onNodeWithText("Claim display").performClick()
        waitFor("Reception Screen")
        rule.onNodeWithText("Activate").performClick()
        waitFor("Reception Screen is activated.")
        rule.onNodeWithText("Done").performClick()
        waitFor("Online (2)")
        rule.onNodeWithText("Reception Screen").assertExists()
        val claimed = StandIn.db.rows("devices").single { it.str("name") == "Reception Screen" }
        assertTrue(claimed.bool("activated") && claimed.str("organizationId") == "org-1")
    }

    @Test fun switchingAndSchedulingASourceInputReachTheServer() {
        showDisplays()
        lobbyMenu("Source schedule")
        waitFor("Now showing: GalveRex Player")
        rule.onNodeWithText("Switch to HDMI 1").performClick()
        waitFor("Now showing: HDMI 1")
        assertEquals("hdmi-1", device("d-1").str("currentSourceInputId"))

        rule.onNodeWithText("GalveRex Player").performClick()
        rule.onNodeWithText("From (HH:mm)").performTextInput("09:00")
        rule.onNodeWithText("Until (HH:mm)").performTextInput("17:00")
        rule.onNodeWithText("Schedule switch").performClick()
        waitFor("GalveRex Player: 09:00 to 17:00 daily")
        val row = StandIn.db.rows("sourceSchedules").single()
        assertEquals(listOf("d-1", "app", "09:00", "17:00"), listOf("deviceId", "sourceInputId", "startTime", "endTime").map { row.str(it) })
    }
}
