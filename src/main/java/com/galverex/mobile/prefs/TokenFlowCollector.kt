/*
 * Adapts a nullable-string collector to take preferences snapshots and forward the value under the
 * store's token key.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, null is passed downstream.
        downstream.emit(value[store.tokenKey])
    }
}
