/*
 * Exposes the partner refresh token as a cold flow: each collect re-collects upstream through
 * PartnerRefreshTokenCollector, emitting once per snapshot without filtering repeats.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

class PartnerRefreshTokenFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(PartnerRefreshTokenCollector(collector, store))
    }
}
