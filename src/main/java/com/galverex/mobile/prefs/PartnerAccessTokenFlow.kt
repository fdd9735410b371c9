/*
 * Exposes the partner access token as a cold flow: each collect re-collects upstream through
 * PartnerAccessTokenCollector, emitting once per snapshot without filtering repeats.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

class PartnerAccessTokenFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(PartnerAccessTokenCollector(collector, store))
    }
}
