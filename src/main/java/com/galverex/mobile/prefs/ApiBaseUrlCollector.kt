/*
 * Forwards each preferences snapshot from upstream as the stored API base URL string, or null when
 * that key is absent.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

class ApiBaseUrlCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.apiBaseUrlKey])
    }
}
