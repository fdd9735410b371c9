/*
 * Turns each preferences snapshot into one Boolean for the downstream collector, so there is one
 * emission per snapshot.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ClearLegacyPartnerSessionCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        downstream.emit(
            value[store.partnerUserKey] != null ||
                value[store.partnerAccessTokenKey] != null ||
                value[store.assumedCustomerKey] != null,
        )
}
