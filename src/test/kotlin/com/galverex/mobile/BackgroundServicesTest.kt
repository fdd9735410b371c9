/*
 * Covers work the app does beside its screens: MediaCache syncing offline media against StandIn's
 * media table, and the update prompt staying dismissed across sign-ins. The media test signs in
 * through SessionStore alone without launching an activity. AppDriver's rule still starts StandIn
 * for both tests.
 */
package com.galverex.mobile

import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.media.MediaCache
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.UpdatePromptState
import com.galverex.standin.StandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @get:Rule val app = AppDriver()

    @Test fun mediaSyncStoresTheOfflineMediaAndDropsWhatIsNoLongerListed() = runBlocking {
        signInCustomer(SessionStore(ApplicationProvider.getApplicationContext()))
        MediaCache.sync()
        // localPath returns a path only for media the last sync stored, and the stored file must
        // hold the same bytes as StandIn's welcome.png.
        val welcome = File(MediaCache.localPath("m-1")!!)
        assertArrayEquals(StandIn.mediaFile("welcome.png")!!.readBytes(), welcome.readBytes())
        val menu = File(MediaCache.localPath("m-3")!!)
        // Removing m-3 from StandIn's table makes the next sync drop its path and delete its file,
        // while m-1, still listed, keeps its own.
        StandIn.db.remove("media", "m-3")
        MediaCache.sync()
        assertNull(MediaCache.localPath("m-3"))
        assertFalse(menu.exists())
        assertNotNull(MediaCache.localPath("m-1"))
    }

    @Test fun theUpdatePromptShowsOnceAndStaysDismissed() {
        // dismissedCode lives outside the activity, so resetting it makes the prompt appear as it
        // would in a fresh process.
        UpdatePromptState.dismissedCode = 0 // as in a fresh process
        app.start()
        app.waitFor("Update available")
        app.tap("Not now")
        app.waitGone("Update available")
        // Signed out and in again, the dashboard composes the prompt anew: the server still offers 37, it stays away.
        app.menu("Sign out")
        app.waitFor("Forgot password?")
        app.signIn(AppDriver.CUSTOMER, "customer-pass")
        app.waitFor("Devices")
        // The wait is meant to time out: until throwing after 3 seconds makes runCatching fail,
        // which shows the prompt never came back.
        assertFalse(runCatching { app.until(3_000) { app.shown("Update available") } }.isSuccess)
    }
}
