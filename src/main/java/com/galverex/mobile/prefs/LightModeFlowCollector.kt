/*
 * Adapts a boolean collector to take preferences snapshots and forward the light-mode value.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LightModeFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, false is emitted, so downstream never sees null.
        downstream.emit(value[store.lightModeKey] ?: false)
    }
}
