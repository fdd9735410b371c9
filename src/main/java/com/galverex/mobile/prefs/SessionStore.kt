/*
 * Keeps the signed-in session and user settings in a preferences DataStore, exposing some values
 * as flows and the rest through suspend load and save calls. Every write that replaces the access
 * token also hands it to ApiClient, so the stored token and the one used for requests change
 * together. A partner can act as a customer. applyAssumedCustomer first copies the partner's
 * tokens into separate stash keys and then writes the customer's tokens in their place.
 * restorePartnerSessionAfterAssume copies the stash back and removes it along with the assumed
 * customer. Signing out with clearSession or clearPartnerSession removes session keys, sets the
 * client token to null and empties the media and offline caches.
 */
package com.galverex.mobile.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.galverex.mobile.media.MediaCache
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.AssumedCustomerDto
import com.galverex.mobile.network.OfflineCache
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.network.RefreshTokenRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {
    /**
     * These strings are the names under which values are stored, so renaming one leaves values
     * saved under the old name unreachable.
     */
    internal val tokenKey = stringPreferencesKey("access_token")
    internal val refreshTokenKey = stringPreferencesKey("refresh_token")
    internal val usernameKey = stringPreferencesKey("username")
    internal val apiBaseUrlKey = stringPreferencesKey("api_base_url")
    internal val profileImageKey = stringPreferencesKey("profile_image_path")
    internal val darkModeKey = booleanPreferencesKey("dark_mode")
    internal val lightModeKey = booleanPreferencesKey("light_mode")
    internal val partnerUserKey = stringPreferencesKey("partner_user_json")
    internal val partnerAccessTokenKey = stringPreferencesKey("partner_access_token")
    internal val partnerRefreshTokenKey = stringPreferencesKey("partner_refresh_token")
    internal val assumedCustomerKey = stringPreferencesKey("assumed_customer_json")
    internal val customerNameKey = stringPreferencesKey("customer_name")

    internal val gson = Gson()

    /**
     * Each flow emits null when its key was never written or has been removed, and emits again
     * whenever the store changes.
     */
    val accessToken: Flow<String?> = context.dataStore.data.map { preferences -> preferences[tokenKey] }
    val username: Flow<String?> = context.dataStore.data.map { preferences -> preferences[usernameKey] }
    val apiBaseUrl: Flow<String?> = context.dataStore.data.map { preferences -> preferences[apiBaseUrlKey] }
    val profileImagePath: Flow<String?> = context.dataStore.data.map { preferences -> preferences[profileImageKey] }
    val darkMode: Flow<Boolean?> = context.dataStore.data.map { preferences -> preferences[darkModeKey] }
    val lightMode: Flow<Boolean?> = context.dataStore.data.map { preferences -> preferences[lightModeKey] }

    suspend fun saveDarkMode(enabled: Boolean) {
        context.dataStore.edit { it[darkModeKey] = enabled }
    }

    suspend fun saveLightMode(enabled: Boolean) {
        context.dataStore.edit { it[lightModeKey] = enabled }
    }

    /**
     * first() takes only the value stored right now and does not follow later changes.
     */
    suspend fun loadDarkMode(): Boolean? = darkMode.first()

    suspend fun loadProfileImagePath(): String? = profileImagePath.first()

    suspend fun saveProfileImagePath(path: String) {
        context.dataStore.edit { it[profileImageKey] = path }
    }

    suspend fun loadRefreshToken(): String? = context.dataStore.data.map { it[refreshTokenKey] }.first()

    suspend fun loadApiBaseUrl(): String? = apiBaseUrl.first()

    suspend fun clearApiBaseUrl() {
        context.dataStore.edit { it.remove(apiBaseUrlKey) }
    }

    suspend fun saveApiBaseUrl(url: String) {
        // The normalized form is both stored and handed to ApiClient, so the saved URL and the one
        // in use match.
        val normalized = ApiClient.normalizeBaseUrl(url)
        context.dataStore.edit { it[apiBaseUrlKey] = normalized }
        ApiClient.setBaseUrl(normalized)
    }

    suspend fun saveSession(token: String, refreshToken: String?, username: String) {
        context.dataStore.edit {
            it[tokenKey] = token
            // A null or blank refresh token keeps any refresh token stored earlier instead of
            // erasing it.
            if (!refreshToken.isNullOrBlank()) {
                it[refreshTokenKey] = refreshToken
            }
            it[usernameKey] = username
        }
        // The client switches tokens only after the edit has finished.
        ApiClient.setToken(token)
    }

    suspend fun updateAccessToken(token: String) {
        context.dataStore.edit { it[tokenKey] = token }
        ApiClient.setToken(token)
    }

    /**
     * Removes the regular session keys, including the customer name; partner keys are not touched
     * here.
     */
    suspend fun clearSession() {
        context.dataStore.edit {
            it.remove(tokenKey)
            it.remove(refreshTokenKey)
            it.remove(usernameKey)
            it.remove(customerNameKey)
        }
        ApiClient.setToken(null)
        clearSavedData()
    }

    /** Drops the downloaded media and the saved API answers of the signed-out account. */
    private fun clearSavedData() {
        MediaCache.clear()
        OfflineCache.clear()
    }

    /**
     * Trades the stored refresh token for a new access token (auth/refresh), stores and returns
     * it; null when there is no refresh token or the server refuses it.
     */
    suspend fun refreshTokenOrNull(): String? {
        // A missing or blank refresh token returns null before any network call is made.
        val refresh = loadRefreshToken()?.takeIf { it.isNotBlank() } ?: return null
        // Any exception while creating the client or calling refresh is turned into null, the same
        // result as an answer without data.
        val data = runCatching { ApiClient.create().refresh(RefreshTokenRequest(refresh)).data }.getOrNull()
        val fresh = data?.accessToken?.takeIf { it.isNotBlank() } ?: return null
        // A non-blank refresh token in the answer replaces the stored one; otherwise the old
        // refresh token stays.
        data.refreshToken?.takeIf { it.isNotBlank() }?.let { rotated ->
            context.dataStore.edit { it[refreshTokenKey] = rotated }
        }
        // updateAccessToken both stores the new token and hands it to ApiClient.
        updateAccessToken(fresh)
        return fresh
    }

    suspend fun loadCustomerName(): String? = context.dataStore.data.map { it[customerNameKey] }.first()

    suspend fun saveCustomerName(name: String) {
        context.dataStore.edit { it[customerNameKey] = name }
    }

    // Wipes any leftover partner session data when it is found in the store.
    suspend fun clearLegacyPartnerSession() {
        // Only the partner user, the stashed partner access token and the assumed customer are
        // checked, so a stashed partner refresh token on its own does not trigger the wipe.
        val hasLegacy = context.dataStore.data.map {
            it.contains(partnerUserKey) || it.contains(partnerAccessTokenKey) || it.contains(assumedCustomerKey)
        }.first()
        if (!hasLegacy) return
        clearPartnerSession()
    }

    suspend fun loadPartnerUser(): PartnerUserSnapshot? {
        val json = context.dataStore.data.map { it[partnerUserKey] }.first() ?: return null
        // Malformed JSON gives null instead of an exception, and the stored string is left as it
        // is.
        return runCatching { gson.fromJson(json, PartnerUserSnapshot::class.java) }.getOrNull()
    }

    suspend fun savePartnerUser(user: PartnerUserSnapshot) {
        context.dataStore.edit { it[partnerUserKey] = gson.toJson(user) }
    }

    suspend fun loadAssumedCustomer(): AssumedCustomerDto? {
        val json = context.dataStore.data.map { it[assumedCustomerKey] }.first() ?: return null
        return runCatching { gson.fromJson(json, AssumedCustomerDto::class.java) }.getOrNull()
    }

    /**
     * Passing null removes the key, so loadAssumedCustomer then returns null.
     */
    suspend fun saveAssumedCustomer(customer: AssumedCustomerDto?) {
        context.dataStore.edit {
            if (customer == null) {
                it.remove(assumedCustomerKey)
            } else {
                it[assumedCustomerKey] = gson.toJson(customer)
            }
        }
    }

    suspend fun savePartnerLogin(
        accessToken: String,
        refreshToken: String?,
        username: String,
        user: PartnerUserSnapshot
    ) {
        context.dataStore.edit {
            // A stash or assumed customer left from an earlier partner session is dropped in the
            // same edit that writes the new login.
            it.remove(partnerAccessTokenKey)
            it.remove(partnerRefreshTokenKey)
            it.remove(assumedCustomerKey)
            it[partnerUserKey] = gson.toJson(user)
            it[tokenKey] = accessToken
            if (!refreshToken.isNullOrBlank()) {
                it[refreshTokenKey] = refreshToken
            }
            it[usernameKey] = username
        }
        ApiClient.setToken(accessToken)
    }

    // Keeps the partner's own tokens aside so they can be restored after acting as a customer.
    suspend fun stashPartnerTokensBeforeAssume() {
        // Only non-blank current tokens are copied, so a missing token leaves any older stash
        // value in place.
        val currentAccess = context.dataStore.data.map { it[tokenKey] }.first()
        val currentRefresh = context.dataStore.data.map { it[refreshTokenKey] }.first()
        context.dataStore.edit {
            if (!currentAccess.isNullOrBlank()) {
                it[partnerAccessTokenKey] = currentAccess
            }
            if (!currentRefresh.isNullOrBlank()) {
                it[partnerRefreshTokenKey] = currentRefresh
            }
        }
    }

    suspend fun applyAssumedCustomer(
        customerAccessToken: String,
        customerRefreshToken: String?,
        customer: AssumedCustomerDto
    ) {
        // The stash has to run before the edit below overwrites tokenKey and refreshTokenKey;
        // otherwise the partner's tokens would have no saved copy.
        stashPartnerTokensBeforeAssume()
        context.dataStore.edit {
            it[tokenKey] = customerAccessToken
            // If the customer has no refresh token, the partner's refresh token stays in
            // refreshTokenKey while the customer's access token is active.
            if (!customerRefreshToken.isNullOrBlank()) {
                it[refreshTokenKey] = customerRefreshToken
            }
            it[assumedCustomerKey] = gson.toJson(customer)
        }
        ApiClient.setToken(customerAccessToken)
    }

    suspend fun restorePartnerSessionAfterAssume() {
        // Blank or missing stash values leave the current token keys as they are, but the stash
        // keys and the assumed customer are removed in every case.
        val partnerAccess = context.dataStore.data.map { it[partnerAccessTokenKey] }.first()
        val partnerRefresh = context.dataStore.data.map { it[partnerRefreshTokenKey] }.first()
        context.dataStore.edit {
            if (!partnerAccess.isNullOrBlank()) {
                it[tokenKey] = partnerAccess
            }
            if (!partnerRefresh.isNullOrBlank()) {
                it[refreshTokenKey] = partnerRefresh
            }
            it.remove(partnerAccessTokenKey)
            it.remove(partnerRefreshTokenKey)
            it.remove(assumedCustomerKey)
        }
        // The stashed access token is passed as it was read, which is null when nothing was
        // stashed.
        ApiClient.setToken(partnerAccess)
    }

    /**
     * Removes the partner keys together with the shared token, refresh token and username keys;
     * customerNameKey is not among them.
     */
    suspend fun clearPartnerSession() {
        context.dataStore.edit {
            it.remove(tokenKey)
            it.remove(refreshTokenKey)
            it.remove(usernameKey)
            it.remove(partnerUserKey)
            it.remove(partnerAccessTokenKey)
            it.remove(partnerRefreshTokenKey)
            it.remove(assumedCustomerKey)
        }
        ApiClient.setToken(null)
        clearSavedData()
    }
}
