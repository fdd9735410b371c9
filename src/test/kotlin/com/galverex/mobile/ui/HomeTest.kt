package com.galverex.mobile.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.FullScreenPlayerActivity
import com.galverex.mobile.StandInRule
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.LoginRequest
import com.galverex.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()

    /** Signs in as the seeded customer through the app's client and reads the displays. */
    private fun signIn(): List<DeviceDto> = runBlocking {
        val api = ApiClient.create()
        ApiClient.setToken(api.login(LoginRequest("customer@galverex.test", "customer-pass")).data.accessToken)
        api.devices().data
    }

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun homeCountsTheDisplaysAndItsTilesOpenTheirLists() {
        val devices = signIn()
        val opened = mutableListOf<Any>()
        rule.setContent { NeonDashboardHome(devices, false, { opened += it }, { opened += "unassigned" }) }
        val tiles = listOf("All" to "3", "Online" to "1", "Offline" to "1", "Not activated" to "1", "Unassigned" to "1")
        for ((label, count) in tiles) rule.onNode(hasText(label) and hasText(count) and hasClickAction()).assertExists()
        rule.onNode(hasText("Offline") and hasClickAction() and hasText("1")).performClick()
        rule.onNode(hasText("Not activated") and hasClickAction()).performClick()
        rule.onNode(hasText("Unassigned") and hasClickAction()).performClick()
        assertEquals(listOf(DeviceFilter.OFFLINE, DeviceFilter.NOT_ACTIVATED, "unassigned"), opened)
    }

    @Test fun previewPlaysTheRunningPlaylistUnderItsOverlayAndShowsAnOfflineDisplay() {
        val devices = signIn()
        // A full-screen message as the controls send it shows on the preview's live overlay.
        StandIn.db.table("screenMessages").add(StandIn.parse("""{"id":"msg-1","deviceId":"d-1","text":"Doors close at 9",
            "style":"fullscreen","emergency":false,"endsAtMs":${System.currentTimeMillis() + 600_000}}"""))
        var shown by mutableStateOf(devices.filter { it.id == "d-1" })
        rule.setContent { PlayerPreviewCard(shown, loading = false) }
        waitFor("Doors close at 9")
        rule.waitUntil(timeoutMillis = 10_000) {
            rule.onAllNodes(hasContentDescription("Welcome") or hasContentDescription("Weekend offers"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasText("Lobby Screen") and hasText("Running") and hasText("Morning Loop")).performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(FullScreenPlayerActivity::class.java.name, started.component?.className)
        assertEquals("pl-1", started.getStringExtra("playlistId"))

        rule.runOnIdle { shown = devices.filter { it.id == "d-2" } }
        rule.onNode(hasText("Food Court") and hasText("Offline") and hasText("Menu Boards")).assertExists()
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodes(hasContentDescription("Menu"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test fun storageShowsUsageAndARequestThatStaysUnpaid() {
        signIn()
        rule.setContent { StorageSpaceCard() }
        waitFor("0 MB of 55.0 GB used")
        rule.onNodeWithText("Extra 50 GB until 31 Mar 2030").assertExists()

        rule.onNodeWithText("Expand storage").performClick()
        rule.onNodeWithText("100 GB").performClick()
        rule.onNodeWithText("3 months").performClick()
        rule.onNodeWithText("Proceed to payment").performClick()
        waitFor("Awaiting payment")
        rule.onNodeWithText("100 GB for 3 months: ₹594", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        waitFor("Requested 100 GB × 3 months - ₹594, waiting for payment")

        rule.onNodeWithText("I've paid").performClick()
        waitFor("Payment not received yet", substring = true)
        rule.onNodeWithText("waiting for payment", substring = true).assertExists()
        val request = runBlocking { ApiClient.create().storage().data.requests.single() }
        assertEquals("pending_payment", request.status)
    }
}
