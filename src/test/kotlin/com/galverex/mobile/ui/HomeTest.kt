/*
 * Drives MainActivity to its home dashboard and checks what it shows and where it leads: the
 * per-state display counts and the filtered lists they open, the live preview of the running
 * playlist with an overlay message, the full-screen player the preview launches, and storage usage
 * with an extension request that the server keeps unpaid. One test adds a message row to
 * StandIn.db before start; exists is the shared check for nodes that may be absent.
 */
package com.galverex.mobile.ui

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.AppDriver
import com.galverex.mobile.FullScreenPlayerActivity
import com.galverex.mobile.network.ApiClient
import com.galverex.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home, the first dashboard screen after sign-in: counts, the live preview, storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeTest {
    /**
     * The class's Config qualifiers give these tests a 411 by 1400 dp screen.
     */
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule

    /**
     * Matching the unmerged tree reaches descriptions on children that a merged card would hide.
     */
    private fun exists(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeCountsTheDisplaysAndACountOpensTheDevicesFiltered() {
        app.start()
        val counts = listOf("All" to "3", "Online" to "1", "Offline" to "1", "Not activated" to "1", "Unassigned" to "1")
        // Each count card must be a single clickable node carrying both its label and its number,
        // three displays spread across the states.
        app.until { counts.all { (label, n) -> compose.onAllNodes(hasText(label) and hasText(n) and hasClickAction()).fetchSemanticsNodes().size == 1 } }
        for ((count, name) in listOf("Offline" to "Food Court", "Not activated" to "Entrance Kiosk")) {
            // Tapping a count leaves home, so each round first returns to Monitor.
            app.section("Monitor")
            compose.onNode(hasText(count) and hasClickAction()).performClick()
            // The filter chip for the tapped state is selected and counts one display.
            app.until { exists(isSelected() and hasText("$count (1)")) }
            app.waitFor(name)
            // The online Lobby Screen must be filtered out.
            assertFalse(app.shown("Lobby Screen"))
        }
        app.section("Monitor")
        compose.onNode(hasText("Unassigned") and hasClickAction()).performClick()
        // The Unassigned count leads elsewhere: a selected node labelled Playlists appears.
        app.until { exists(isSelected() and hasText("Playlists")) }
    }

    @Test fun previewPlaysTheRunningPlaylistUnderItsOverlayAndShowsAnOfflineDisplay() {
        // A full-screen message as the controls send it shows on the preview's live overlay.
        StandIn.db.table("screenMessages").add(StandIn.parse("""{"id":"msg-1","deviceId":"d-1","text":"Doors close at 9",
            "style":"fullscreen","emergency":false,"endsAtMs":${System.currentTimeMillis() + 600_000}}"""))
        app.start()
        // The message row ends 600_000 ms after now, so it is still live when the overlay shows
        // it.
        app.waitFor("Doors close at 9")
        // Either of the running playlist's items may be on screen, depending on how far the
        // preview has played.
        app.until { exists(hasContentDescription("Welcome") or hasContentDescription("Weekend offers"), unmerged = true) }
        val lobby = hasText("Lobby Screen") and hasText("Running") and hasText("Morning Loop")
        compose.onNode(lobby).performClick()
        // The tap starts an activity, read back from the application's shadow.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(FullScreenPlayerActivity::class.java.name, started.component?.className)
        // The player is told which playlist to play, pl-1 for Lobby Screen.
        assertEquals("pl-1", started.getStringExtra("playlistId"))

        // Swiping the card left moves the preview to the next display.
        compose.onNode(lobby).performTouchInput { swipeLeft() }
        app.until { exists(hasText("Food Court") and hasText("Offline") and hasText("Menu Boards")) }
        // Idling lets the swipe's composition finish, so the absence check that follows is not
        // made too early.
        compose.waitForIdle()
        assertFalse(exists(hasContentDescription("Menu"), unmerged = true))
    }

    @Test fun storageShowsUsageAndARequestThatStaysUnpaid() {
        app.start()
        // With no uploads, usage reads 0 MB of the plan's total.
        app.waitFor("0 MB of 55.0 GB used")
        compose.onNodeWithText("Extra 50 GB until 31 Mar 2030").assertExists()

        // The taps run in order: open the dialog, pick size and length, then ask to pay.
        listOf("Expand storage", "100 GB", "3 months", "Proceed to payment").forEach(app::tap)
        app.waitFor("Awaiting payment")
        compose.onNodeWithText("100 GB for 3 months: ₹594", substring = true).assertExists()
        app.tap("Close")
        // Closing keeps the request on the home card, waiting for payment.
        app.waitFor("Requested 100 GB × 3 months - ₹594, waiting for payment")

        app.tap("I've paid")
        // Claiming payment does not change the request; the card still waits.
        app.waitFor("Payment not received yet", substring = true)
        compose.onNodeWithText("waiting for payment", substring = true).assertExists()
        // single also fails if the tap created a second request.
        val request = runBlocking { ApiClient.create().storage().data.requests.single() }
        assertEquals("pending_payment", request.status)
    }
}
