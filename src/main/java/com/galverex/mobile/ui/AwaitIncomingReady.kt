/*
 * Suspends until the Compose state reads true, returning at once if it already does; the result is
 * always true.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitIncomingReady(incomingReady: MutableState<Boolean>): Boolean {
    return snapshotFlow { incomingReady.value }.first { it }
}
