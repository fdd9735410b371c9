/*
 * Tests the Devices section from MainActivity as the seeded customer: filtering, renaming,
 * orientation, leaving add and activation with back, claiming a display by its code, and source
 * inputs. showDisplays signs in, opens the section and waits for the Online (1) filter, so each
 * test starts after the three seeded displays have loaded. device reads StandIn's table directly
 * to check what the server stored. lobbyMenu relies on d-1 being the first row of the list.
 */
package com.galverex.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.galverex.standin.StandIn
import com.galverex.standin.bool
import com.galverex.standin.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "Devices" section of the dashboard, reached from MainActivity as the seeded customer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DisplaysTest {
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule

    private fun showDisplays() {
        app.start()
        app.section("Devices")
        app.waitFor("Online (1)")
    }

    /**
     * find returns null for an unknown id, and the !! fails the test there.
     */
    private fun device(id: String) = StandIn.db.find("devices", id)!!

    /** Opens the overflow menu of the lobby display (the first row, d-1) and picks [entry]. */
    private fun lobbyMenu(entry: String) {
        // Every row has a Display menu button, so index 0 is the first row's.
        compose.onAllNodesWithContentDescription("Display menu")[0].performClick()
        app.tap(entry)
    }

    @Test fun theFilterBarFiltersTheDisplaysAndAnUnactivatedOneOpensItsActivation() {
        showDisplays()
        assertTrue(app.shown("Lobby Screen") && app.shown("Food Court") && app.shown("Entrance Kiosk"))
        app.tap("Online (1)")
        // Online keeps only Lobby Screen and Not activated keeps only Entrance Kiosk, so Food
        // Court is the offline display.
        app.until { !app.shown("Food Court") && !app.shown("Entrance Kiosk") && app.shown("Lobby Screen") }
        app.tap("Not activated (1)")
        app.until { !app.shown("Lobby Screen") && !app.shown("Food Court") && app.shown("Entrance Kiosk") }
        app.tap("Entrance Kiosk")
        app.waitFor("Activate display")
    }

    @Test fun renameChangesTheNameOnTheServerAndInTheList_blankIsRefused() {
        showDisplays()
        lobbyMenu("Rename")
        app.replace("Name", "Main Hall")
        app.tap("Save")
        app.waitFor("Main Hall")
        assertEquals("Main Hall", device("d-1").str("name"))

        lobbyMenu("Rename")
        app.replace("Name", "   ")
        // A blank name disables Save in the dialog, so the server's refusal is reached by calling
        // the view model's updateDevice directly.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The server refuses a blank name too, and the dashboard's error line shows why.
        app.scenario.onActivity { ViewModelProvider(it)[MobileViewModel::class.java].updateDevice("d-1", "   ", null) {} }
        app.waitFor("Name cannot be empty")
        assertEquals("Main Hall", device("d-1").str("name"))
    }

    @Test fun rotatingAsksForSupportThenSendsTheOrientation() {
        showDisplays()
        // The same orientation closes the dialog without asking.
        lobbyMenu("Orientation")
        // Saving the unchanged landscape orientation closes the dialog, and no Rotate confirmation
        // appears.
        app.tap("Save")
        app.until { !app.shown("Display orientation") && !app.shown("Rotate") }

        lobbyMenu("Orientation")
        app.tap("Portrait")
        app.tap("Save")
        app.waitFor("Turn Lobby Screen to Portrait?")
        // Until Rotate is confirmed, StandIn still holds landscape.
        assertEquals("landscape", device("d-1").str("orientation"))
        app.tap("Rotate")
        app.until { device("d-1").str("orientation") == "portrait" }
        // Once the rotation is applied, exactly two nodes read Display Orientation: Portrait.
        app.until { compose.onAllNodes(hasText("Display Orientation: Portrait")).fetchSemanticsNodes().size == 2 }
    }

    @Test fun systemBackLeavesAddDisplayAndActivationForTheDevices() {
        showDisplays()
        app.add("Add display")
        app.waitFor("Add a display")
        app.back()
        app.waitGone("Add a display")
        // Back from either screen returns to the Devices list with its filter bar still there.
        app.tap("Entrance Kiosk")
        app.waitFor("Activate display")
        app.back()
        app.waitGone("Activate display")
        assertTrue(app.shown("Online (1)"))
    }

    @Test fun claimingACodeThenActivatingShowsTheDisplayActivated() {
        showDisplays()
        app.tapIcon("Add")
        app.tap("Add display")
        // NO-SUCH matches no display and is refused; GX-4821 is a code StandIn knows, and claiming
        // it shows Reception Screen.
        app.type("Display code", "NO-SUCH")
        app.tap("Claim display")
        app.waitFor("No display shows this code")
        app.replace("Display code", "GX-4821")
        app.tap("Claim display")
        app.waitFor("Reception Screen")
        app.tap("Activate")
        app.waitFor("Reception Screen is activated.")
        app.tap("Done")
        // Activating the claimed display raises the online count from 1 to 2.
        app.waitFor("Online (2)")
        assertTrue(app.shown("Reception Screen"))
        val claimed = StandIn.db.rows("devices").single { it.str("name") == "Reception Screen" }
        // The claimed row is now activated and belongs to the customer's organization.
        assertTrue(claimed.bool("activated") && claimed.str("organizationId") == AppDriver.ORGANIZATION)
    }

    @Test fun switchingAndSchedulingASourceInputReachTheServer() {
        showDisplays()
        lobbyMenu("Source schedule")
        // d-1 starts on the GalveRex Player input, and switching to HDMI 1 stores hdmi-1 as its
        // current source.
        app.waitFor("Now showing: GalveRex Player")
        app.tap("Switch to HDMI 1")
        app.waitFor("Now showing: HDMI 1")
        assertEquals("hdmi-1", device("d-1").str("currentSourceInputId"))

        app.tap("GalveRex Player")
        app.type("From (HH:mm)", "09:00")
        app.type("Until (HH:mm)", "17:00")
        app.tap("Schedule switch")
        app.waitFor("GalveRex Player: 09:00 to 17:00 daily")
        // single proves exactly one schedule row was stored, and its sourceInputId app is the id
        // behind GalveRex Player.
        val row = StandIn.db.rows("sourceSchedules").single()
        assertEquals(listOf("d-1", "app", "09:00", "17:00"), listOf("deviceId", "sourceInputId", "startTime", "endTime").map { row.str(it) })
    }
}
