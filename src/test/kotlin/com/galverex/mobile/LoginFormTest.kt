/*
 * Tests the login screen after a cold start with no session: refusals and their reasons, the
 * forced change of a temporary password, and the forgot-password request. atLogin launches with
 * email null so that AppDriver does not sign in, then waits for the login form. token reads the
 * stored access token, which stays null until a sign-in succeeds.
 */
package com.galverex.mobile

import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.prefs.SessionStore
import com.galverex.standin.StandIn
import com.galverex.standin.str
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login, the first screen of a cold start (signing the customer in: AppShellTest). */
@RunWith(RobolectricTestRunner::class)
class LoginFormTest {
    @get:Rule val app = AppDriver()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private fun token() = runBlocking { store.accessToken.first() }
    private fun atLogin() = app.start(email = null).waitFor("Forgot password?")

    @Test fun whatIsNoCustomerLoginIsRefusedWithItsReason() {
        atLogin()
        fun refused(email: String, password: String, reason: String) {
            app.signIn(email, password)
            app.waitFor(reason)
        }
        refused(AppDriver.CUSTOMER, "wrong-pass", "Invalid email or password")
        refused("partner@galverex.test", "partner-pass", "Use your customer login, not a partner login")
        refused("staff@galverex.test", "staff-pass", "This account is not a customer login")
        // With StandIn stopped the connection fails and the form reads Check Internet Connection;
        // finally restarts StandIn even when that wait fails.
        StandIn.stop()
        try {
            refused(AppDriver.CUSTOMER, "customer-pass", "Check Internet Connection")
        } finally {
            StandIn.start()
        }
        assertTrue(app.shown("Forgot password?"))
        // None of the refused attempts stored a token, and the form is still shown.
        assertNull(token())
    }

    @Test fun aTemporaryPasswordIsReplacedBeforeSigningIn() {
        atLogin()
        app.signIn("newcomer@galverex.test", "temporary-pass")
        app.waitFor("New password")
        // A temporary password leads to the New password step without storing a session; only
        // setting chosen-pass signs in and stores a token.
        assertNull(token())
        app.type("New password", "chosen-pass")
        app.tap("Set new password")
        app.waitFor("Devices")
        assertEquals("chosen-pass", StandIn.db.find("users", "u-reset")!!.str("password"))
        assertNotNull(token())
    }

    @Test fun forgotPasswordSendsTheTypedEmail() {
        atLogin()
        // Both empty-field checks come first: Sign in asks for the email and password, and Forgot
        // password asks for the email.
        app.tap("Sign in")
        app.waitFor("Enter your email and password")
        app.tap("Forgot password?")
        app.waitFor("Enter your email first")
        app.type("Email", AppDriver.CUSTOMER)
        app.tap("Forgot password?")
        app.waitFor("If the address is known, a reset link is on its way.")
        // StandIn records each reset request, so single proves exactly one was made, for the typed
        // email.
        assertEquals(AppDriver.CUSTOMER, StandIn.db.table("passwordResets").single().asString)
    }
}
