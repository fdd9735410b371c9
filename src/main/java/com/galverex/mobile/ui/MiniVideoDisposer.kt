/*
 * Compose DisposableEffect result that marks the shared AtomicBoolean as disposed, then releases
 * the MediaPlayer on playerExecutor.
 */
package com.galverex.mobile.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.atomic.AtomicBoolean

internal class MiniVideoDisposer(
    private val disposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set before release is queued, so other holders of this AtomicBoolean see
        // disposal first.
        disposed.set(true)
        // runCatching drops any exception thrown by release.
        playerExecutor.execute { runCatching { player.release() } }
    }
}
