/*
 * Forwards the stored username from each preferences snapshot downstream, emitting null when that
 * key is missing.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

class UsernameCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.usernameKey])
    }
}
