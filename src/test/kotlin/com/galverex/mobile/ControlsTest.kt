package com.galverex.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.ui.ControlsScreen
import com.galverex.mobile.ui.InstantMessageScreen
import com.galverex.mobile.ui.NotificationsPopup
import com.galverex.mobile.ui.PowerScheduleScreen
import com.galverex.mobile.ui.SubscriptionScreen
import com.galverex.mobile.ui.WidgetsScreen
import com.galverex.mobile.prefs.SessionStore
import com.galverex.standin.StandIn
import com.galverex.standin.bool
import com.galverex.standin.str
import com.google.gson.JsonObject
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The display controls, notifications, subscription and password change against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ControlsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    @Before fun signIn() = runBlocking {
        ApiClient.setToken(ApiClient.create().login(LoginRequest("customer@galverex.test", "customer-pass")).data.accessToken)
    }

    private fun rows(table: String): List<JsonObject> = synchronized(StandIn) { StandIn.db.rows(table).map { it.deepCopy() } }
    private fun row(table: String, id: String) = rows(table).first { it.str("id") == id }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun instantMessageReachesEachChosenDisplay() {
        compose.setContent { InstantMessageScreen(onBack = {}) }
        waitFor("Food Court")
        click("Send")
        waitFor("Pick at least one display.")
        click("Lobby Screen")
        click("Food Court")
        click("Send")
        waitFor("Write a message first.")
        compose.onNodeWithText("Message").performTextInput("Lift closed")
        click("Full screen")
        click("1 hour")
        click("Send")
        compose.waitUntil(10_000) { rows("screenMessages").size == 2 }
        val messages = rows("screenMessages")
        assertEquals(setOf("d-1", "d-2"), messages.map { it.str("deviceId") }.toSet())
        val lobby = messages.first { it.str("deviceId") == "d-1" }
        assertEquals("Lift closed", lobby.str("text"))
        assertEquals("fullscreen", lobby.str("style"))
        assertEquals(false, lobby.bool("emergency"))
        val left = lobby.get("endsAtMs").asLong - System.currentTimeMillis()
        assertTrue("ends in about an hour: $left", left in 3_500_000..3_600_000)
    }

    @Test fun clockWidgetIsStoredForTheDisplayAndRemoved() {
        compose.setContent { WidgetsScreen(onBack = {}) }
        waitFor("No widgets on this display.")
        click("Picture")
        click("Add widget")
        waitFor("Enter the picture's URL.")
        click("Clock")
        click("Bottom left")
        click("Add widget")
        compose.waitUntil(10_000) { rows("screenWidgets").size == 1 }
        val widget = rows("screenWidgets").single()
        assertEquals("d-1", widget.str("deviceId"))
        assertEquals("clock", widget.str("kind"))
        assertEquals("bottom-left", widget.str("position"))
        assertEquals(true, widget.getAsJsonObject("clock").bool("hour24"))
        waitFor("Clock · Bottom left")
        click("Remove")
        compose.waitUntil(10_000) { rows("screenWidgets").isEmpty() }
    }

    @Test fun powerOffSwitchesADisplayOffAndRefusesAnOfflineOne() {
        val session = SessionStore(ApplicationProvider.getApplicationContext())
        compose.setContent { ControlsScreen(session, onBack = {}, onInstantMessage = {}, onWidgets = {}, onPowerSchedule = {}) }
        waitFor("Lobby Screen")
        click("Switch a display off")
        click("Power off")
        compose.waitUntil(10_000) { row("devices", "d-1").bool("powerOff") }
        assertEquals(false, row("devices", "d-1").bool("screenOn"))
        compose.waitUntil(10_000) { !shown("Power off a display") }
        click("Switch a display off")
        waitFor("This display is already switched off.")
        compose.onNode(hasText("Lobby Screen") and hasClickAction()).performClick()
        compose.onNode(hasText("Food Court") and hasClickAction()).performClick()
        waitFor("This display is offline. Power off works only while it is online.")
        compose.onNodeWithText("Power off").assertIsNotEnabled()
    }

    @Test fun powerScheduleIsStoredAndABadTimeRefused() {
        compose.setContent { PowerScheduleScreen(onBack = {}) }
        waitFor("No power schedule yet.")
        compose.onNodeWithText("Off at (HH:mm)").performTextReplacement("23:15")
        compose.onNodeWithText("On at (HH:mm)").performTextReplacement("6.30")
        click("Save")
        waitFor("Times are written as HH:mm, e.g. 22:30")
        compose.onNodeWithText("On at (HH:mm)").performTextReplacement("06:30")
        click("Save")
        waitFor("Off every day from 23:15 to 06:30.")
        val schedule = rows("powerSchedules").single()
        assertEquals(listOf("d-1", "23:15", "06:30"), listOf("deviceId", "offTime", "onTime").map { schedule.str(it) })
    }

    @Test fun openingANotificationMarksItRead() {
        compose.setContent { NotificationsPopup(onDismiss = {}) }
        waitFor("2 unread")
        click("Food Court went offline")
        waitFor("The display Food Court has not reported since this morning.")
        click("All notifications")
        waitFor("1 unread")
        assertNotNull(row("notifications", "n-1").str("readAt"))
    }

    @Test fun subscriptionListsTheDisplaysAndActivatesTheNotActivatedOne() {
        var activate: String? = null
        compose.setContent { SubscriptionScreen(onBack = {}, onActivateDisplay = { activate = it }) }
        waitFor("Entrance Kiosk")
        listOf("Sunrise Mall", "Lobby Screen", "Food Court", "Yearly · Active until 31 Dec 2027").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onAllNodesWithText("Activate").assertCountEquals(1)
        click("Activate")
        assertEquals("d-3", activate)
    }

    @Test fun passwordChangeReachesTheStandInAndAWrongCurrentOneShowsItsError() {
        val vm = MobileViewModel(ApiClient.create())
        compose.setContent { PasswordForm { current, new -> vm.changePassword(current, new) } }
        click("Change password")
        waitFor("Enter the current and the new password.")
        compose.onNodeWithText("Current password").performTextInput("not-it")
        compose.onNodeWithText("New password").performTextInput("brand-new-pass")
        click("Change password")
        // The view model resumes on the main looper, which waitUntil alone does not run.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.error != null }
        assertEquals("Current password is wrong", vm.error)
        assertEquals("customer-pass", row("users", "u-customer").str("password"))
        vm.clearError()
        compose.onNodeWithText("Current password").performTextReplacement("customer-pass")
        click("Change password")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.message != null }
        assertEquals("brand-new-pass", row("users", "u-customer").str("password"))
    }
}
