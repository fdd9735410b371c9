/*
 * Signs out by clearing the stored session, then the API client's token, and last the observed
 * Compose token state.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState

import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.prefs.SessionStore

suspend fun clearSessionAndSignOut(
    sessionStore: SessionStore,
    tokenState: MutableState<String?>,
) {
    sessionStore.clearSession()
    ApiClient.setToken(null)
    tokenState.value = null
}
