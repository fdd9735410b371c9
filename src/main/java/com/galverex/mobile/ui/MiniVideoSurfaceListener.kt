/*
 * Ties a TextureView's surface lifecycle to a MediaPlayer. When a surface appears, the player is
 * set up on playerExecutor and prepared asynchronously, and any setup failure is posted back to
 * the view. When the surface is destroyed, player reset and surface cleanup run on the same
 * executor. The shared disposed flag stops player calls that were queued after disposal.
 */
package com.galverex.mobile.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class MiniVideoSurfaceListener(
    private val surfaceRef: Ref.ObjectRef<Surface?>,
    private val disposed: AtomicBoolean,
    private val player: MediaPlayer,
    private val url: String,
    private val currentVolume: State<Float>,
    private val view: TextureView,
    private val firstFrame: State<() -> Unit>,
    private val finished: Ref.BooleanRef,
    private val fitToScreen: Boolean,
    private val videoWidth: Ref.IntRef,
    private val videoHeight: Ref.IntRef,
    private val end: State<(ImageBitmap) -> Unit>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(texture)
        surfaceRef.element = surface
        // Player calls run on playerExecutor, off the UI thread and in order with the cleanup
        // queued on destroy. The disposed check skips setup queued before disposal was flagged.
        playerExecutor.execute {
            if (disposed.get()) return@execute
            runCatching {
                player.reset()
                player.setSurface(surface)
                player.setDataSource(url)
                player.setVolume(miniVideoVolume(currentVolume), miniVideoVolume(currentVolume))
                player.prepareAsync()
            }.onFailure {
                // Posted so failure handling runs on the view's thread, not on the executor.
                view.post {
                    miniVideoFail(
                        view,
                        firstFrame,
                        finished,
                        disposed,
                        fitToScreen,
                        videoWidth,
                        videoHeight,
                        end
                    )
                }
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        // Any exception from reading the video size or fitting the view is swallowed.
        runCatching {
            fitVideo(view, player.videoWidth, player.videoHeight, fitToScreen)
        }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The ref is captured and cleared before queuing, so later code sees no surface while
        // release is pending.
        val surface = surfaceRef.element
        surfaceRef.element = null
        playerExecutor.execute {
            if (!disposed.get()) {
                runCatching { player.reset() }
            }
            runCatching { surface?.release() }
            runCatching { texture.release() }
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, because the
        // executor task above releases it.
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
