/*
 * Drives the header menu's Controls hub, the notification bell, the subscription gear and the
 * password change as the signed-in customer. Each result is checked on screen and also in
 * StandIn's tables or in what StandIn answers a display for its screen. The class runs on a screen
 * 411dp wide and 1400dp tall; the password test overrides that with a smaller one. controls
 * bundles the sign-in and the menu path that most tests share.
 */
package com.galverex.mobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.network.ApiClient
import com.galverex.standin.StandIn
import com.galverex.standin.bool
import com.galverex.standin.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The display controls, notifications, subscription and password change, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ControlsTest {
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule

    /**
     * Locks on StandIn while scanning the table so a server thread cannot change it mid-read, and
     * returns a deep copy that later writes leave alone; first throws when no row has [id].
     */
    private fun row(table: String, id: String) = synchronized(StandIn) { StandIn.db.rows(table).first { it.str("id") == id }.deepCopy() }
    /** What the stand-in answers a display for its live overlay. */
    private fun screen(deviceId: String) = runBlocking { ApiClient.create().displayScreen(deviceId).data }

    /** Signs in and opens [entry] of the Controls hub in the header's menu. */
    private fun controls(entry: String) {
        // start signs in first, then the header menu opens the hub; waiting for Lobby Screen means
        // the hub has loaded its displays before [entry] is tapped.
        app.start().menu("Controls")
        app.waitFor("Lobby Screen")
        app.tap(entry)
    }

    @Test fun instantMessageReachesEachChosenDisplayAndShowsOnThePreview() {
        controls("Instant message")
        app.waitFor("Food Court")
        app.tap("Send")
        // Send checks in order: first that a display is picked, then that a message is written,
        // and the test meets each refusal before the valid send.
        app.waitFor("Pick at least one display.")
        app.tap("Lobby Screen")
        app.tap("Food Court")
        app.tap("Send")
        app.waitFor("Write a message first.")
        app.type("Message", "Lift closed")
        listOf("Full screen", "1 hour", "Send").forEach(app::tap)
        // The confirmation counts the two picked displays, Lobby Screen and Food Court.
        app.waitFor("Message sent to 2 display(s).")
        // Back on the home, the Lobby Screen's preview shows it on the display's live overlay.
        repeat(2) { app.tapIcon("Menu") }
        app.waitFor("Lift closed")
        // single fails unless Food Court got exactly one message; fullscreen and a non-emergency
        // message mirror the choices tapped above.
        val food = screen("d-2").messages.orEmpty().single()
        assertEquals(listOf("Lift closed", "fullscreen", false), listOf(food.text, food.style, food.emergency))
        // One hour is 3,600,000 ms, and the lower bound of 3,500,000 leaves 100 seconds for the
        // time between sending and asking.
        assertTrue("ends in about an hour: ${food.endsInMs}", food.endsInMs!! in 3_500_000..3_600_000)
    }

    @Test fun clockWidgetReachesTheDisplaysScreenAndIsRemoved() {
        controls("Widgets")
        app.waitFor("Lobby Screen")
        app.waitFor("No widgets on this display.")
        app.tap("Picture")
        app.tap("Add widget")
        // A picture widget without a URL is refused, so the test then picks Clock and Bottom left
        // and adds that instead.
        app.waitFor("Enter the picture's URL.")
        listOf("Clock", "Bottom left", "Add widget").forEach(app::tap)
        app.waitFor("Clock · Bottom left")
        val widget = screen("d-1").widgets.orEmpty().single()
        // The display's screen reports kind and position as lowercase ids, and the clock the app
        // adds has hour24 true.
        assertEquals(listOf("clock", "bottom-left", true), listOf(widget.kind, widget.position, widget.clock?.hour24))
        app.tap("Remove")
        app.waitFor("No widgets on this display.")
        assertEquals(emptyList<Any>(), screen("d-1").widgets.orEmpty())
    }

    @Test fun powerOffSwitchesADisplayOffAndRefusesAnOfflineOne() {
        controls("Switch a display off")
        app.tap("Power off")
        // The call runs in the background, so the test polls d-1's row until powerOff is set;
        // switching off also clears screenOn.
        app.until { row("devices", "d-1").bool("powerOff") }
        assertEquals(false, row("devices", "d-1").bool("screenOn"))
        app.waitGone("Power off a display")
        // With d-1 already off, reopening the dialog says so at once.
        app.tap("Switch a display off")
        app.waitFor("This display is already switched off.")
        // Picking Lobby Screen and then Food Court, which is offline, shows the offline refusal
        // and leaves Power off disabled.
        compose.onNode(hasText("Lobby Screen") and hasClickAction()).performClick()
        compose.onNode(hasText("Food Court") and hasClickAction()).performClick()
        app.waitFor("This display is offline. Power off works only while it is online.")
        compose.onNodeWithText("Power off").assertIsNotEnabled()
    }

    @Test fun powerScheduleIsStoredAndABadTimeRefused() {
        controls("Power schedule")
        app.waitFor("No power schedule yet.")
        app.waitFor("Lobby Screen") // the displays have loaded, so Save has one to store for
        compose.onNodeWithText("Off at (HH:mm)").performTextReplacement("23:15")
        // 6.30 uses a dot and fails the HH:mm check, so Save shows the example message, and it
        // stores only after the time is corrected to 06:30.
        compose.onNodeWithText("On at (HH:mm)").performTextReplacement("6.30")
        app.tap("Save")
        app.waitFor("Times are written as HH:mm, e.g. 22:30")
        compose.onNodeWithText("On at (HH:mm)").performTextReplacement("06:30")
        app.tap("Save")
        app.waitFor("Off every day from 23:15 to 06:30.")
        // single proves that the refused save left no row and the accepted one stored exactly one.
        val schedule = synchronized(StandIn) { StandIn.db.rows("powerSchedules").single() }
        assertEquals(listOf("d-1", "23:15", "06:30"), listOf("deviceId", "offTime", "onTime").map { schedule.str(it) })
    }

    @Test fun openingANotificationFromTheBellMarksItRead() {
        app.start().tapIcon("Notifications")
        app.waitFor("2 unread")
        // Opening n-1 from the bell shows its detail and sets its readAt, so the count drops from
        // 2 to 1 unread.
        app.tap("Food Court went offline")
        app.waitFor("The display Food Court has not reported since this morning.")
        app.tap("All notifications")
        app.waitFor("1 unread")
        assertNotNull(row("notifications", "n-1").str("readAt"))
    }

    @Test fun subscriptionFromTheGearListsTheDisplaysAndActivatesTheNotActivatedOne() {
        app.start().tapIcon("Subscription")
        app.waitFor("Entrance Kiosk")
        listOf("Sunrise Mall", "Lobby Screen", "Food Court", "Yearly · Active until 31 Dec 2027").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Only Entrance Kiosk is not activated, so exactly one Activate button shows, and it opens
        // that display's activation.
        compose.onAllNodesWithText("Activate").assertCountEquals(1)
        app.tap("Activate")
        app.waitFor("Activate display")
        app.waitFor("Entrance Kiosk")
    }

    // On screens 411dp wide, Robolectric never settles the layout of an AlertDialog that holds text
    // fields (also outside the app); the default screen size settles it.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun passwordChangeReachesTheStandInAndAWrongCurrentOneShowsItsError() {
        app.start().menu("Change password")
        app.tap("Change password")
        app.waitFor("Enter the current and the new password.")
        // Types the current password and the fixed new one into the dialog, then submits it.
        fun change(current: String) {
            app.type("Current password", current)
            app.type("New password", "brand-new-pass")
            app.tap("Change password")
        }
        change("not-it")
        app.waitFor("Current password is wrong")
        app.tap("Current password is wrong") // dismisses the error bar
        // The refused attempt leaves the password in StandIn's users table unchanged.
        assertEquals("customer-pass", row("users", "u-customer").str("password"))
        app.menu("Change password")
        change("customer-pass")
        app.waitFor("Password changed")
        assertEquals("brand-new-pass", row("users", "u-customer").str("password"))
    }
}
