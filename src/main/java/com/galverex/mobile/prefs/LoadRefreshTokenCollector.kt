/*
 * Emits the refresh token held in each preferences snapshot, or null when none is stored, without
 * filtering out duplicates.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LoadRefreshTokenCollector(
    private val downstream: FlowCollector<String?>,
    private val store: SessionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[store.refreshTokenKey])
}
