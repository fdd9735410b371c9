/*
 * Adapts a nullable-string collector to take preferences snapshots and forward the refresh-token
 * value.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, null is emitted because no default applies.
        downstream.emit(value[store.refreshTokenKey])
    }
}
