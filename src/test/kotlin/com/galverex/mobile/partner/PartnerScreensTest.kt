/*
 * Checks the partner screens on their own: each test sets one screen's content directly after a
 * @Before sign-in as the seeded partner through ApiClient, whose token later requests carry.
 * waitFor polls the compose tree while idling the main looper, and server-side effects are
 * confirmed by calling the partner API directly. The district test covers the partner list, a
 * detail dialog and marking a note read; the HR test covers creating a partner, sending a
 * notification and building a salary-approval request.
 */
package com.galverex.mobile.partner

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.StandInRule
import com.galverex.mobile.settled
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PartnerScreensTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()
    private lateinit var user: PartnerUserSnapshot
    /**
     * Lazy, so the application context is fetched on first use inside a running test.
     */
    private val store by lazy { SessionStore(ApplicationProvider.getApplicationContext()) }

    /** The seeded partner signs in through the app's own client. */
    @Before fun signIn() = runBlocking {
        val session = ApiClient.create().login(LoginRequest("partner@galverex.test", "partner-pass")).data
        // Later requests send this token in the Authorization header as a bearer token, which the
        // server maps to the signed-in user.
        ApiClient.setToken(session.accessToken)
        // !! fails the setup outright if fromAuth yields null for this account.
        user = PartnerUserSnapshot.fromAuth(session.user)!!
    }

    /**
     * Each poll idles the main looper first, so work posted to the main thread runs before the
     * tree is read; the wait gives up after ten seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun districtScreenShowsPartnersAndTheChromeMarksAnOpenedNoteRead() {
        rule.setContent { PartnerDistrictScreen(user, store, onLogout = {}) }
        waitFor("PAUSE 01:02:05")
        waitFor("Meera Joshi")
        // The list does not hold every partner; Arjun Patil must be absent.
        rule.onNodeWithText("Arjun Patil").assertDoesNotExist()
        // settled holds the StandIn lock until the opened dialog has composed, so its answer is
        // not lost while it first draws.
        rule.settled { rule.onNodeWithText("Meera Joshi").performClick() }
        waitFor("2026-10: 9.0/10")
        rule.onNodeWithText("Close").performClick()

        // The bracketed count is the unread notifications, one here.
        waitFor("NOTIF (1)")
        rule.onNodeWithText("NOTIF (1)").performClick()
        rule.onNodeWithText("Messages & notes").performClick()
        rule.onNodeWithText("Shift change").performClick()
        waitFor("HR \u00b7 2026-11-28T09:00:00Z", substring = true)
        // Polls the server until pn-1 has a readAt, proving that opening the note marked it read.
        rule.waitUntil(10_000) {
            runBlocking { ApiClient.createPartnerApi().notifications().data }.first { it.id == "pn-1" }.readAt != null
        }
        // An exact match on the bare label means the bracketed count is gone once nothing is
        // unread.
        waitFor("NOTIF")
    }

    @Test fun hrScreenCreatesAPartnerAndReportsWhomANotificationReached() {
        rule.setContent { PartnerHrScreen(user, store, onLogout = {}) }
        waitFor("Meera Joshi")
        rule.onNodeWithText("Add partner").performClick()
        rule.onNodeWithText("Create").performClick()
        // Creating with no name is refused with the server's 400 message for a missing name field.
        waitFor("name is required")
        rule.onNodeWithText("Name").performTextInput("Nina Rao")
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("Search").performTextInput("Nina")
        // GXP-004 is the code the new partner is listed with once the search narrows to it.
        waitFor("GXP-004")

        rule.onNodeWithText("Notify").performClick()
        rule.onNodeWithText("Title").performTextInput("Team meeting")
        rule.onNodeWithText("Body").performTextInput("Monday at nine")
        rule.onNodeWithText("Send").performClick()
        // The result line reports how many partners the notification reached, four here.
        waitFor("Sent to 4 partner(s)")

        // Retrofit takes the salary approval's body (the stand-in has no route for it).
        val approval = runCatching {
            runBlocking { ApiClient.createPartnerApi().hrApproveSalaries(mapOf("ids" to listOf("sal-1"))) }
        }.exceptionOrNull()
        // Any other outcome passes, including an HTTP error for the unanswered route; an
        // IllegalArgumentException would mean Retrofit refused to build the call.
        assertFalse(approval is IllegalArgumentException)
    }
}
