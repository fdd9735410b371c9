package com.galverex.mobile.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** Restaure la couleur de barre d'état/navigation d'origine quand l'effet est libéré. */
@Suppress("DEPRECATION")
private class StatusBarColorRestore(
    private val window: Window?,
    private val previous: Pair<*, *>?,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing captured means nothing to restore.
        if (window == null || previous == null) return
        // Expects a status/navigation pair of Numbers; anything else makes the cast throw.
        window.statusBarColor = (previous.first as Number).toInt()
        window.navigationBarColor = (previous.second as Number).toInt()
    }
}
