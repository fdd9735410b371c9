/*
 * Maps each preferences snapshot to the stored partner refresh token and passes it downstream,
 * emitting null whenever that key is unset.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences

class PartnerRefreshTokenCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: SessionStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.partnerRefreshTokenKey])
    }
}
