package com.galverex.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.media.MediaCache
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.AppUpdatePrompt
import com.galverex.standin.StandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun mediaSyncStoresTheOfflineMediaAndDropsWhatIsNoLongerListed() = runBlocking {
        signInCustomer(SessionStore(ApplicationProvider.getApplicationContext()))
        MediaCache.sync()
        val welcome = File(MediaCache.localPath("m-1")!!)
        assertArrayEquals(StandIn.mediaFile("welcome.png")!!.readBytes(), welcome.readBytes())
        val menu = File(MediaCache.localPath("m-3")!!)
        StandIn.db.remove("media", "m-3")
        MediaCache.sync()
        assertNull(MediaCache.localPath("m-3"))
        assertFalse(menu.exists())
        assertNotNull(MediaCache.localPath("m-1"))
    }

    @Test fun theUpdatePromptShowsOnceAndStaysDismissed() {
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) AppUpdatePrompt() }
        fun offered(timeoutMillis: Long) = runCatching {
            rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
        }.isSuccess
        assertTrue(offered(10_000))
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Update available").assertDoesNotExist()
        // Composed again (as when the dashboard comes back): the server still offers 37, the prompt stays away.
        shown = false
        rule.waitForIdle()
        shown = true
        assertFalse(offered(3_000))
    }
}
