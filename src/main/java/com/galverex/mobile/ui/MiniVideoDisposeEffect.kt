package com.galverex.mobile.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("FunctionNaming")
internal class MiniVideoDisposeEffect(
    private val disposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set first so that pending surface tasks leave the player alone.
        disposed.set(true)
        playerExecutor.execute(MiniVideoReleaseTask(scope, player))
    }
}
