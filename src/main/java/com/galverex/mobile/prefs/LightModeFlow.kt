/*
 * Maps each upstream preferences snapshot to the boolean stored under the store's light-mode key.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LightModeFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection through a new wrapper.
        upstream.collect(LightModeFlowCollector(collector, store))
    }
}
