/*
 * Cold flow of the API base URL: each collect subscribes upstream anew through ApiBaseUrlCollector
 * and emits once per snapshot, without filtering repeats.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow

class ApiBaseUrlFlow(
    private val upstream: Flow<Preferences>,
    private val store: SessionStore
) : Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(ApiBaseUrlCollector(collector, store))
    }
}
