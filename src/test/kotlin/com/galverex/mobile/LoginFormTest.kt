package com.galverex.mobile

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.prefs.SessionStore
import com.galverex.standin.StandIn
import com.galverex.standin.str
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginFormTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    @Volatile private var signedInAs: String? = null

    /** The form as LoginScreen shows it. */
    private fun showForm() = rule.setContent {
        MaterialTheme(colorScheme = darkColorScheme(background = Color.Black, surface = Color.Black)) {
            LoginForm(store, { _, _, user -> signedInAs = user }, Modifier.background(Color.Black))
        }
    }

    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    private fun waitForText(text: String) =
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(email: String, password: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        button("Sign in").performClick()
    }

    @Test fun theSeededCustomerSignsIn() {
        showForm()
        signIn("customer@galverex.test", "customer-pass")
        rule.waitUntil(timeoutMillis = 10_000) { signedInAs != null }
        assertEquals("customer@galverex.test", signedInAs)
        runBlocking {
            assertNotNull(store.accessToken.first())
            assertEquals("Asha Rao", store.loadCustomerName())
        }
    }

    @Test fun loginSubmitRefusesWhatIsNoCustomerLogin() = runBlocking {
        suspend fun attempt(email: String, password: String): String? {
            val error = mutableStateOf<String?>(null)
            loginSubmit(
                store, email, { _, _, _ -> signedInAs = email }, mutableStateOf(false), error, mutableStateOf(null),
                mutableStateOf(password), mutableStateOf(""), mutableStateOf(""),
            )
            return error.value
        }
        assertEquals("Invalid email or password", attempt("customer@galverex.test", "wrong-pass"))
        assertEquals("Use your customer login, not a partner login", attempt("partner@galverex.test", "partner-pass"))
        assertEquals("This account is not a customer login", attempt("staff@galverex.test", "staff-pass"))
        StandIn.stop()
        try {
            assertEquals("Check Internet Connection", attempt("customer@galverex.test", "customer-pass"))
        } finally {
            StandIn.start()
        }
        assertNull(signedInAs)
        assertNull(store.accessToken.first())
    }

    @Test fun aTemporaryPasswordIsReplacedBeforeSigningIn() {
        showForm()
        signIn("newcomer@galverex.test", "temporary-pass")
        waitForText("New password")
        assertNull(signedInAs)
        rule.onNodeWithText("New password").performTextInput("chosen-pass")
        button("Set new password").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { signedInAs != null }
        assertEquals("chosen-pass", StandIn.db.find("users", "u-reset")!!.str("password"))
        runBlocking { assertNotNull(store.accessToken.first()) }
    }

    @Test fun forgotPasswordSendsTheTypedEmail() {
        showForm()
        button("Sign in").performClick()
        waitForText("Enter your email and password")
        button("Forgot password?").performClick()
        waitForText("Enter your email first")
        rule.onNodeWithText("Email").performTextInput("customer@galverex.test")
        button("Forgot password?").performClick()
        waitForText("If the address is known, a reset link is on its way.")
        assertEquals("customer@galverex.test", StandIn.db.table("passwordResets").single().asString)
    }
}
