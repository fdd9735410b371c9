package com.galverex.mobile

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README, "Start"), not part of the test run: starts the stand-in, launches the
 * real MainActivity under Robolectric as Android would, lets it settle and prints the screen's text.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(compose)

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            var shown = emptyList<String>()
            var unchanged = 0
            // Settled: the text stayed the same over three looks, a second of the app's clock apart.
            while (unchanged < 3) {
                Thread.sleep(200)
                compose.mainClock.advanceTimeBy(1_000)
                compose.waitForIdle()
                val now = screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                unchanged = if (now == shown && now.isNotEmpty()) unchanged + 1 else 0
                shown = now
            }
            println("---- MainActivity shows ----")
            shown.forEach { println(it) }
        }
    }

    private fun screenText(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { screenText(it) }
}
