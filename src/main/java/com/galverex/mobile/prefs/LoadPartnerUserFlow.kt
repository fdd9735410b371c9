/*
 * Wraps a preferences flow so collectors receive only the partner user value, and each collect
 * call subscribes upstream through a new LoadPartnerUserCollector.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadPartnerUserFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        return upstream.collect(LoadPartnerUserCollector(collector, store))
    }
}
