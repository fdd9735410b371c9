/*
 * Removes the held listener from ConsoleConnection when the owning Compose effect is disposed.
 */
package com.galverex.mobile

import androidx.compose.runtime.DisposableEffectResult

import com.galverex.mobile.network.ConsoleConnection

class ConsoleListenerDisposable(private val listener: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        ConsoleConnection.removeListener(listener)
    }
}
