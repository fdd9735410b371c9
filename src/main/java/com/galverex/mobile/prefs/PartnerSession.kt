package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.AssumedCustomerDto
import com.galverex.mobile.network.PartnerUserSnapshot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val partnerUserKey = stringPreferencesKey("partner_user_json")
private val partnerAccessTokenKey = stringPreferencesKey("partner_access_token")
private val partnerRefreshTokenKey = stringPreferencesKey("partner_refresh_token")
private val assumedCustomerKey = stringPreferencesKey("assumed_customer_json")
private val gson = Gson()

suspend fun SessionStore.loadPartnerUser(): PartnerUserSnapshot? {
    val raw = store.data.map { it[partnerUserKey] }.first() ?: return null
    // Malformed or incompatible JSON yields null rather than throwing.
    return runCatching { gson.fromJson(raw, PartnerUserSnapshot::class.java) }.getOrNull()
}

suspend fun SessionStore.loadAssumedCustomer(): AssumedCustomerDto? {
    val raw = store.data.map { it[assumedCustomerKey] }.first() ?: return null
    return runCatching { gson.fromJson(raw, AssumedCustomerDto::class.java) }.getOrNull()
}

suspend fun SessionStore.savePartnerLogin(
    accessToken: String,
    refreshToken: String?,
    username: String,
    user: PartnerUserSnapshot,
) {
    // A new login drops any stashed partner tokens and assumed customer, so a later restore cannot
    // bring back a previous session.
    store.edit { prefs ->
        prefs.remove(partnerAccessTokenKey)
        prefs.remove(partnerRefreshTokenKey)
        prefs.remove(assumedCustomerKey)
        prefs[partnerUserKey] = gson.toJson(user)
        prefs[tokenKey] = accessToken
        if (!refreshToken.isNullOrBlank()) prefs[refreshTokenKey] = refreshToken
        prefs[usernameKey] = username
    }
    ApiClient.setToken(accessToken)
}

// Keeps the partner's own tokens aside so they can be restored after acting as a customer.
suspend fun SessionStore.stashPartnerTokensBeforeAssume() {
    val access = store.data.map { it[tokenKey] }.first()
    val refresh = store.data.map { it[refreshTokenKey] }.first()
    // Blank or missing tokens leave any existing stashed value in place.
    store.edit { prefs ->
        if (!access.isNullOrBlank()) prefs[partnerAccessTokenKey] = access
        if (!refresh.isNullOrBlank()) prefs[partnerRefreshTokenKey] = refresh
    }
}

suspend fun SessionStore.applyAssumedCustomer(
    customerAccessToken: String,
    customerRefreshToken: String?,
    customer: AssumedCustomerDto,
) {
    // Stashing must happen before the edit below overwrites tokenKey; otherwise the customer's
    // token would be stashed as the partner's.
    stashPartnerTokensBeforeAssume()
    store.edit { prefs ->
        prefs[tokenKey] = customerAccessToken
        if (!customerRefreshToken.isNullOrBlank()) prefs[refreshTokenKey] = customerRefreshToken
        prefs[assumedCustomerKey] = gson.toJson(customer)
    }
    ApiClient.setToken(customerAccessToken)
}

suspend fun SessionStore.restorePartnerSessionAfterAssume() {
    // Stashed values are read before the edit because that same edit removes them.
    val access = store.data.map { it[partnerAccessTokenKey] }.first()
    val refresh = store.data.map { it[partnerRefreshTokenKey] }.first()
    store.edit { prefs ->
        prefs.remove(assumedCustomerKey)
        prefs.remove(partnerAccessTokenKey)
        prefs.remove(partnerRefreshTokenKey)
        if (!access.isNullOrBlank()) prefs[tokenKey] = access
        if (!refresh.isNullOrBlank()) prefs[refreshTokenKey] = refresh
    }
    // Receives null when no partner access token was stashed.
    ApiClient.setToken(access)
}

suspend fun SessionStore.clearPartnerSession() {
    // One edit removes both the active tokens and the stashed partner ones, so no key is left
    // behind to restore.
    store.edit { prefs ->
        prefs.remove(tokenKey)
        prefs.remove(refreshTokenKey)
        prefs.remove(usernameKey)
        prefs.remove(partnerUserKey)
        prefs.remove(partnerAccessTokenKey)
        prefs.remove(partnerRefreshTokenKey)
        prefs.remove(assumedCustomerKey)
    }
    ApiClient.setToken(null)
    clearSavedData()
}

suspend fun SessionStore.savePartnerUser(user: PartnerUserSnapshot) {
    store.edit { it[partnerUserKey] = gson.toJson(user) }
}

suspend fun SessionStore.saveAssumedCustomer(customer: AssumedCustomerDto?) {
    store.edit { prefs ->
        if (customer == null) prefs.remove(assumedCustomerKey)
        else prefs[assumedCustomerKey] = gson.toJson(customer)
    }
}

suspend fun SessionStore.clearLegacyPartnerSession() {
    // Any one partner-only key being present triggers a full clear, including clearSavedData; with
    // none, this does nothing.
    val hasLegacy = store.data.map {
        it[partnerUserKey] != null ||
            it[partnerAccessTokenKey] != null ||
            it[assumedCustomerKey] != null
    }.first()
    if (!hasLegacy) return
    clearPartnerSession()
}
