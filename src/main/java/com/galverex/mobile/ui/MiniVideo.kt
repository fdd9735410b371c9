package com.galverex.mobile.ui

import android.graphics.Matrix
import android.media.MediaPlayer
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** One thread for the MediaPlayer calls that may block: reset, prepare, release. */
internal val playerExecutor: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "mini-player").apply { isDaemon = true } }

/** The player's volume, 0 to 1. */
internal fun miniVideoVolume(volume: State<Float>): Float = volume.value.coerceIn(0f, 1f)

/**
 * Sizes the video in [view]: stretched over the whole view with [fitToScreen], else scaled to keep
 * its aspect ratio, centred. An unknown size leaves it stretched.
 */
internal fun fitVideo(view: TextureView, videoWidth: Int, videoHeight: Int, fitToScreen: Boolean) {
    val w = view.width.toFloat()
    val h = view.height.toFloat()
    if (fitToScreen || videoWidth <= 0 || videoHeight <= 0 || w <= 0f || h <= 0f) {
        view.setTransform(null)
        return
    }
    val scale = minOf(w / videoWidth, h / videoHeight)
    view.setTransform(Matrix().apply { setScale(videoWidth * scale / w, videoHeight * scale / h, w / 2, h / 2) })
}

/** The video is over: [end] gets its last frame, once, unless the player is gone. */
private fun miniVideoEnd(
    view: TextureView,
    finished: Ref.BooleanRef,
    disposed: AtomicBoolean,
    end: State<(ImageBitmap) -> Unit>,
) {
    if (finished.element || disposed.get()) return
    finished.element = true
    end.value(runCatching { view.bitmap?.asImageBitmap() }.getOrNull() ?: ImageBitmap(1, 1))
}

/**
 * A video that can't be played counts as shown: the poster goes, the frame keeps the size it had,
 * and the slot is released as if the video had ended.
 */
internal fun miniVideoFail(
    view: TextureView,
    firstFrame: State<() -> Unit>,
    finished: Ref.BooleanRef,
    disposed: AtomicBoolean,
    fitToScreen: Boolean,
    videoWidth: Ref.IntRef,
    videoHeight: Ref.IntRef,
    end: State<(ImageBitmap) -> Unit>,
) {
    fitVideo(view, videoWidth.element, videoHeight.element, fitToScreen)
    firstFrame.value()
    miniVideoEnd(view, finished, disposed, end)
}

/**
 * One video slide on a TextureView, played from [startAtMs]. [onFirstFrame] runs when the
 * picture shows, [onEnd] with the last frame when the video ends or can't be played.
 */
@Composable
internal fun MiniVideo(
    item: MiniItem,
    url: String,
    startAtMs: Long,
    volume: State<Float>,
    onFirstFrame: () -> Unit,
    onEnd: (ImageBitmap) -> Unit,
    modifier: Modifier = Modifier,
) {
    val firstFrame = rememberUpdatedState(onFirstFrame)
    val end = rememberUpdatedState(onEnd)
    val disposed = remember { AtomicBoolean(false) }
    val player = remember { MediaPlayer() }
    DisposableEffect(player) { MiniVideoDisposer(disposed, this, player) }
    LaunchedEffect(volume.value) {
        val level = miniVideoVolume(volume)
        playerExecutor.execute { if (!disposed.get()) runCatching { player.setVolume(level, level) } }
    }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextureView(context).also { view ->
                val finished = Ref.BooleanRef()
                val width = Ref.IntRef()
                val height = Ref.IntRef()
                player.setOnPreparedListener {
                    if (startAtMs > 0) it.seekTo(startAtMs.toInt())
                    it.start()
                }
                player.setOnVideoSizeChangedListener { _, w, h ->
                    width.element = w
                    height.element = h
                    fitVideo(view, w, h, item.fitToScreen)
                }
                player.setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) firstFrame.value()
                    false
                }
                player.setOnCompletionListener { miniVideoEnd(view, finished, disposed, end) }
                player.setOnErrorListener { _, _, _ ->
                    miniVideoFail(view, firstFrame, finished, disposed, item.fitToScreen, width, height, end)
                    true
                }
                view.surfaceTextureListener = MiniVideoSurfaceListener(
                    Ref.ObjectRef(), disposed, player, url, volume, view, firstFrame, finished,
                    item.fitToScreen, width, height, end,
                )
            }
        },
    )
}
