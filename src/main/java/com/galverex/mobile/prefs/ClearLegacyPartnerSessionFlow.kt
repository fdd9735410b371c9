/*
 * Wraps a preferences flow as a cold Boolean flow. Each collect call subscribes to the upstream
 * through a new ClearLegacyPartnerSessionCollector, which maps every snapshot.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClearLegacyPartnerSessionFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return upstream.collect(ClearLegacyPartnerSessionCollector(collector, store))
    }
}
