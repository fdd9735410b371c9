/*
 * Tests the app shell end to end through AppDriver: the login on a cold start, reopening with a
 * stored session, bottom-bar and back navigation, signing out, and the notification badge. Each
 * test launches MainActivity through the driver rule, which also closes the scenario afterwards.
 * Each test then checks the screen and, where it matters, what SessionStore holds, reading its
 * flows with runBlocking and first(). The store is built on the same application context the app
 * runs on, so it reads the session the app wrote.
 */
package com.galverex.mobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start, the dashboard shell and its navigation, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule
    private val store = SessionStore(ApplicationProvider.getApplicationContext())

    @Test fun coldStartShowsTheLoginAndSigningInShowsTheHome() {
        app.start(email = null)
        app.waitFor("Forgot password?")
        app.signIn(AppDriver.CUSTOMER, "customer-pass")
        app.waitFor("Asha Rao")
        app.waitFor("Lobby Screen", substring = true)
        // The login writes the signed-in email into SessionStore's username, so its first value
        // matches once the home shows.
        assertEquals(AppDriver.CUSTOMER, runBlocking { store.username.first() })
    }

    @Test fun aStoredSessionOpensTheDashboardDirectly() {
        runBlocking {
            val data = ApiClient.create().login(LoginRequest(AppDriver.CUSTOMER, "customer-pass")).data
            // Logs in through the app's client before the launch and stores the tokens, so
            // MainActivity finds a session when it starts; the !! expects a successful login to
            // carry an access token.
            store.saveSession(data.accessToken!!, data.refreshToken, AppDriver.CUSTOMER)
        }
        app.start(email = null)
        app.waitFor("Devices")
        assertTrue(!app.shown("Forgot password?"))
    }

    @Test fun theBottomBarAndBackWalkTheModesAndBackAtHomeAsksTwice() {
        app.start()
        // Polls until a node that is both selected and labelled [label] exists, meaning the bottom
        // bar marks that tab as the current one.
        fun selected(label: String) = app.until { compose.onAllNodes(isSelected() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        app.section("Devices"); selected("Devices")
        app.section("Playlists"); selected("Playlists")
        app.section("Devices"); selected("Devices")
        // Back walks the visited tabs in reverse: after Devices, Playlists, Devices, the first
        // back selects Playlists and the next reaches Monitor, the tab selected after sign-in.
        app.back(); selected("Playlists")
        app.back(); selected("Monitor")
        app.back()
        // At home the first back only shows this toast and leaves the activity running; only the
        // second back finishes it.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        app.scenario.onActivity { assertTrue(!it.isFinishing) }
        app.back()
        app.scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun signingOutFromTheMenuReturnsToTheLogin() {
        app.start()
        app.menu("Sign out")
        app.waitFor("Forgot password?")
        // Signing out clears the stored access token, so the flow's first value is null.
        assertNull(runBlocking { store.accessToken.first() })
    }

    @Test fun theUnreadBadgeShowsTheStandInsCount() {
        app.start()
        // Only a Notifications node that also carries the text 2 counts, matching the two unread
        // notifications StandIn holds.
        app.until { compose.onAllNodes(hasContentDescription("Notifications") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
    }
}
