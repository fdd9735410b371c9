/*
 * Composes GalveRexApp directly instead of launching MainActivity, with the login skipped and the
 * dashboard filtered to the seeded organization, after a session has been stored through
 * SessionStore. StandInRule and the compose rule are separate rules here. The private waitFor
 * idles the main looper on each poll, so that results the network threads posted reach the UI. It
 * waits for text to appear or, with present false, to disappear. The test then proves the new
 * customer password works by logging in with it through ApiClient.
 */
package com.galverex.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** GalveRexApp opened for an organization (dashboardFilter), as a caller that signed in composes it. */
@RunWith(RobolectricTestRunner::class)
class CustomerPasswordTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test fun customerPasswordSetsANewPasswordForTheOrganizationsCustomer_emptyIsRefused() {
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        // The session is stored before setContent, so the composed app starts with it.
        runBlocking { signInCustomer(store) }
        rule.setContent {
            GalveRexApp(store, skipLogin = true, dashboardFilter = AppDriver.ORGANIZATION, customerName = "Sunrise Mall")
        }
        waitFor("Sunrise Mall")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Change password").performClick()
        waitFor("Customer password")
        // Set password with the field still empty is refused with a message before anything is
        // typed.
        rule.onNodeWithText("Set password").performClick()
        waitFor("Enter the new password.")
        rule.onNode(hasSetTextAction()).performTextInput("fresh-pass")
        rule.onNodeWithText("Set password").performClick()
        // The dialog closing marks success, and the login with fresh-pass then confirms that the
        // server took the password.
        waitFor("Customer password", present = false)
        assertTrue(runBlocking { ApiClient.create().login(LoginRequest(AppDriver.CUSTOMER, "fresh-pass")).ok })
    }
}
