package com.galverex.mobile

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.prefs.dataStore
import com.galverex.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Starts the stand-in on a fresh copy of its seed and forgets what the app kept from a test before. */
class StandInRule : ExternalResource() {
    override fun before() {
        StandIn.start()
        StandIn.reset()
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { context.dataStore.edit { it.clear() } }
        ApiClient.setToken(null)
        ApiClient.setBaseUrl(BuildConfig.API_BASE_URL)
    }
}

/**
 * Runs [action] with the stand-in held until what it opens has composed: under the test rule an
 * answer lands on OkHttp's thread, and one that lands while a dialog or screen first composes is lost.
 */
fun ComposeTestRule.settled(action: () -> Unit) = synchronized(StandIn) { action(); waitForIdle() }
