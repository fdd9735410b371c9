/*
 * Tests the app's network layer and SessionStore without any screen. It covers base URL
 * resolution, a token refresh after a 401, the offline cache of warmed lists, swapping in an
 * assumed customer's tokens, and the wording of API errors. signInCustomer logs in through
 * ApiClient and stores the tokens, and other test classes in the package use it too. Each test
 * gets a running StandIn, reachable at STAND_IN, through StandInRule.
 */
package com.galverex.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.AssumedCustomerDto
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.DataWarmup
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import com.galverex.standin.StandIn
import com.google.gson.JsonObject
import java.net.ConnectException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** Signs the seeded customer in through the app's own client and stores the session. */
internal suspend fun signInCustomer(store: SessionStore) {
    // The !! expects a successful customer login to return an access token; the refresh token is
    // stored as it comes.
    val data = ApiClient.create().login(LoginRequest("customer@galverex.test", "customer-pass")).data
    store.saveSession(data.accessToken!!, data.refreshToken, "customer@galverex.test")
}

@RunWith(RobolectricTestRunner::class)
class NetworkCoreTest {
    @get:Rule val standIn = StandInRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SessionStore(context)

    @Test fun resolverFindsTheStandInThroughItsCandidates() = runBlocking {
        // With StandIn as the only candidate, resolveReachable returns it within the 2-second
        // timeout.
        assertEquals(listOf(STAND_IN), ApiUrlResolver.candidateBaseUrls())
        assertEquals(STAND_IN, ApiUrlResolver.resolveReachable(timeoutSec = 2))
    }

    @Test fun a401RefreshesOnceAndAFailedRefreshEndsTheSession() = runBlocking {
        signInCustomer(store)
        // The refresher is set before any call, so the client can fetch a new token when the
        // expired one is rejected.
        ApiClient.setTokenRefresher { store.refreshTokenOrNull() }
        var unauthorized = 0
        AuthSession.setOnUnauthorized { unauthorized++ }
        store.updateAccessToken("expired")
        // The expired token gets a 401, is refreshed once, and the retry returns all three
        // devices; the stored token changed and the unauthorized callback never ran.
        assertEquals(3, ApiClient.create().devices().data.size)
        assertNotEquals("expired", store.accessToken.first())
        assertEquals(0, unauthorized)

        store.saveSession("expired", "refused-refresh", "customer@galverex.test")
        // refused-refresh makes the refresh fail, so the 401 reaches the caller as an
        // HttpException and the unauthorized callback runs exactly once.
        val failure = runCatching { ApiClient.create().devices() }.exceptionOrNull()
        assertEquals(401, (failure as HttpException).code())
        assertEquals(1, unauthorized)
    }

    @Test fun warmedListsAreServedFromTheOfflineCacheOn5xxAndWhenDown() = runBlocking {
        signInCustomer(store)
        // Warming with ALL_PARTS fills the offline cache that the calls below fall back on.
        DataWarmup.runForApp(context, DataWarmup.ALL_PARTS)
        // A 5xx of the server: a display the stand-in can no longer render.
        StandIn.db.find("devices", "d-1")!!.add("online", JsonObject())
        // Replacing d-1's online value with an object makes StandIn fail, and the devices still
        // come back in order from the cache.
        assertEquals(listOf("d-1", "d-2", "d-3"), ApiClient.create().devices().data.map { it.id })
        // Moving the client to port 4001, where StandIn does not listen, makes each call below
        // fail to connect, so both lists come from the cache.
        ApiClient.setBaseUrl("http://127.0.0.1:4001/api/v1/")
        val api = ApiClient.create()
        assertEquals(listOf("sp-1"), api.listSharedPlaylists().data.map { it.id })
        assertEquals(listOf("pl-1"), api.listPlaylists("d-1").data.map { it.id })
    }

    @Test fun assumingACustomerKeepsThePartnerTokensAside() = runBlocking {
        store.savePartnerLogin("partner-access", "partner-refresh", "partner@galverex.test", PartnerUserSnapshot(id = "u-partner"))
        // Assuming a customer makes its tokens the current ones while the partner's are kept
        // aside; restoring puts the partner's back and clears the assumed customer.
        store.applyAssumedCustomer("customer-access", "customer-refresh", AssumedCustomerDto(AppDriver.ORGANIZATION, "Asha Rao"))
        assertEquals("customer-access", store.accessToken.first())
        assertEquals("customer-refresh", store.loadRefreshToken())
        store.restorePartnerSessionAfterAssume()
        assertEquals("partner-access", store.accessToken.first())
        assertEquals("partner-refresh", store.loadRefreshToken())
        assertNull(store.loadAssumedCustomer())
    }

    @Test fun parseApiErrorShowsTheEnvelopeErrorOrNamesTheConnection_aCancellationIsNoError() {
        fun http(code: Int, body: String) =
            HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // The error field of a JSON envelope is shown as it is, a non-JSON 502 becomes Server
        // error with its code, and a refused connection reads Check Internet Connection.
        assertEquals("Display not found", parseApiError(http(404, """{"ok":false,"data":null,"error":"Display not found"}""")))
        assertEquals("Server error (502)", parseApiError(http(502, "<html>Bad gateway</html>")))
        assertEquals("Check Internet Connection", parseApiError(ConnectException("Connection refused")))
        // A CancellationException is rethrown instead of being turned into a message, so a
        // cancelled coroutine still stops.
        assertThrows(CancellationException::class.java) { parseApiError(CancellationException("The coroutine scope left the composition")) }
    }

    companion object {
        const val STAND_IN = "http://127.0.0.1:4000/api/v1/"
    }
}
