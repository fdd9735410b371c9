package com.galverex.mobile

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper

/** Drives the app from MainActivity, as its user does, against a fresh stand-in (a test rule). */
class AppDriver : TestRule {
    val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(StandInRule()).around(rule).apply(object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                if (::scenario.isInitialized) scenario.close()
            }
        }, description)

    /** Launches MainActivity and, unless told otherwise, signs in as the seeded customer. */
    fun start(email: String? = CUSTOMER, password: String = "customer-pass"): AppDriver {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The intro takes the taps until it has zoomed away.
        waitGone(INTRO_TITLE)
        if (email != null) {
            waitFor("Email")
            signIn(email, password)
            waitFor("Devices")
        }
        return this
    }

    /** Waits for [check], letting the main looper deliver what the network threads posted. */
    fun until(timeoutMillis: Long = 15_000, check: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); check() }

    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { shown(text, substring) }

    fun waitGone(text: String) = until { !shown(text) }

    fun tap(text: String) = rule.settled { rule.onNode(hasText(text) and hasClickAction()).performClick() }

    fun tapIcon(description: String) = rule.settled { rule.onNode(hasContentDescription(description) and hasClickAction()).performClick() }

    fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /** Opens a dashboard section from the bottom bar. */
    fun section(label: String) = rule.settled {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    /** Picks an entry of the header's overflow menu. */
    fun menu(entry: String) {
        tapIcon("More")
        waitFor(entry)
        tap(entry)
    }

    /** Replaces what the field labelled [label] holds. */
    fun replace(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** Fills the login form and submits it; waiting for the answer is the caller's. */
    fun signIn(email: String, password: String) {
        replace("Email", email)
        replace("Password", password)
        tap("Sign in")
    }

    /** Picks an entry of the header's "+" menu. */
    fun add(entry: String) {
        tapIcon("Add")
        waitFor(entry)
        tap(entry)
    }

    /** Presses the system back button. */
    fun back() = rule.settled { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    companion object {
        const val CUSTOMER = "customer@galverex.test"
        /** The seeded organization of [CUSTOMER]. */
        const val ORGANIZATION = "5b7e2c1a-8d3f-4e6b-9c2a-1f0e7d6c5b4a"
        private const val INTRO_TITLE = "My Business Companion"
    }
}
