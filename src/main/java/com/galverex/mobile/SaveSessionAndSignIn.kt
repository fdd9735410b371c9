/*
 * Persists a new session, then updates Compose state: the signed-in name first, then the token.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState

import com.galverex.mobile.prefs.SessionStore

suspend fun saveSessionAndSignIn(
    sessionStore: SessionStore,
    newToken: String,
    refreshToken: String?,
    username: String,
    signedInNameState: MutableState<String?>,
    tokenState: MutableState<String?>,
) {
    sessionStore.saveSession(newToken, refreshToken, username)
    // The name is read back from the store after saving rather than taken from username.
    signedInNameState.value = sessionStore.loadCustomerName()
    tokenState.value = newToken
}
