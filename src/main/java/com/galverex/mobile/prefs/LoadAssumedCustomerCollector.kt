/*
 * For each preferences snapshot, emits the raw string under the assumed customer key, or null when
 * it is absent; the JSON is not parsed here.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LoadAssumedCustomerCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[store.assumedCustomerKey])
}
