/*
 * Cold token flow: each collect subscribes upstream through TokenCollector and emits once per
 * snapshot, unchanged values included.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

class TokenFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(TokenCollector(collector, store))
    }
}
