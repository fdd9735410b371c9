/*
 * Writes the given access and refresh tokens into the store's partner keys on a passed
 * MutablePreferences.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class StashPartnerTokensUpdate(
    private val accessToken: String?,
    private val store: SessionStore,
    private val refreshToken: String?,
) {
    // Only non-blank tokens are copied into the partner slots.
    suspend operator fun invoke(
        preferences: MutablePreferences,
    ) {
        // Each token is checked on its own, and a null or blank one leaves its existing partner
        // value unchanged rather than cleared.
        if (!accessToken.isNullOrBlank()) preferences[store.partnerAccessTokenKey] = accessToken
        if (!refreshToken.isNullOrBlank()) preferences[store.partnerRefreshTokenKey] = refreshToken
    }

}
