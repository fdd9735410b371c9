package com.galverex.mobile.ui

import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.flow.Flow

/** Light mode setting, persisted in the [SessionStore]. */
object AppAppearance {

    /** User-visible label for the settings switch. */
    const val SWITCH_LABEL = "Light mode"

    /** One-line explanation shown under the switch. */
    const val SWITCH_HINT = "Light colours instead of the dark neon look."

    /**
     * Passes the store's lightMode flow through unchanged, adding no default.
     */
    fun switchedOn(store: SessionStore): Flow<Boolean?> = store.lightMode

    /**
     * Suspends until the store has saved the value.
     */
    suspend fun setSwitchedOn(store: SessionStore, on: Boolean) {
        store.saveLightMode(on)
    }
}
