/*
 * Emits the customer name stored in each preferences snapshot, or null when the key is missing,
 * with one value per snapshot.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LoadCustomerNameCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[store.customerNameKey])
}
