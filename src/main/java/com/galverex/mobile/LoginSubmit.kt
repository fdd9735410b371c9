/*
 * Runs one customer login attempt against the API and reports the outcome through the caller's
 * state holders. It first finds a reachable base URL, then sends the credentials, and sorts the
 * reply into one of three outcomes: an error, a password-change handoff, or a saved session
 * followed by the callback. The loading flag stays true for the whole attempt and is cleared in
 * the finally block, including on the early return.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import java.io.IOException

internal suspend fun loginSubmit(
    sessionStore: SessionStore,
    userName: String,
    onLoggedIn: (String, String?, String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    password: MutableState<String>,
    resetCurrent: MutableState<String>,
    resetToken: MutableState<String>,
) {
    // Error and notice are cleared first so messages from an earlier attempt never linger.
    loading.value = true
    error.value = null
    notice.value = null
    try {
        val savedBase = sessionStore.loadApiBaseUrl()
        // Null means no candidate URL answered, so no login request is sent.
        val baseUrl = ApiUrlResolver.resolveReachable(preferred = savedBase)
        if (baseUrl == null) {
            error.value = "Check Internet Connection"
            return
        }
        // Persist the reachable URL so the next attempt passes it as preferred.
        sessionStore.saveApiBaseUrl(baseUrl)
        val api = ApiClient.create()
        val body = LoginRequest(userName, password.value, clientType = "monitor-app")
        // An IOException on the first call triggers exactly one repeat; a second failure reaches
        // the outer catch.
        val res = try {
            api.login(body)
        } catch (_: IOException) {
            // One retry (transient network)
            api.login(body)
        }
        val data = res.data
        val token = data?.accessToken
        // Later checks run only once a non-blank access token is known to exist.
        if (data == null || token.isNullOrBlank()) {
            error.value = "Login failed — no access token returned"
        } else if (data.user?.partnerId != null || data.user?.partnerDesignation != null) {
            error.value = "Use your customer login, not a partner login"
        } else if (data.user?.organizationId.isNullOrBlank()) {
            error.value = "This account is not a customer login"
        } else if (data.user?.mustChangePassword == true) {
            notice.value = null
            resetCurrent.value = password.value
            resetToken.value = token
        } else {
            // For example, "Site" and "Controller" join to "Site Controller", which strips to
            // "Site".
            val rawName =
                listOfNotNull(data.user?.firstName, data.user?.lastName)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
            // Strip the word "Controller" from the display name and collapse whitespace
            val customerLabel =
                rawName
                    .replace(Regex("""\bController\b""", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("""\s+"""), " ")
                    .trim()
            // If both names are blank or stripped away, the typed user name is stored instead.
            sessionStore.saveCustomerName(if (customerLabel.isBlank()) userName else customerLabel)
            // The session is persisted and the client token set before the callback runs.
            sessionStore.saveSession(token, data.refreshToken, userName)
            ApiClient.setToken(token)
            onLoggedIn(token, data.refreshToken, userName)
        }
    } catch (t: Exception) {
        // This also catches a repeated IOException and any failure thrown by the session store.
        error.value = parseApiError(t)
    } finally {
        loading.value = false
    }
}
