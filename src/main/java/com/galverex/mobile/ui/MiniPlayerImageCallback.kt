/*
 * Wraps the image-loaded callback as a class that holds the mini player's Compose state holders
 * and passes them, with each loaded bitmap, to handleMiniPlayerImage.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Implements the function type (ImageBitmap) -> Unit, so an instance can go wherever a plain image
 * callback is expected. The fields hold the state objects themselves rather than their values, so
 * the handler reads whatever they contain when the bitmap arrives.
 */
@Suppress("FunctionNaming")
internal class MiniPlayerImageCallback(
    private val flag: Boolean,
    private val slots: DisplayAdSlots,
    private val visible: MutableState<Boolean>,
    private val progress: State<Float>,
    private val playing: MutableState<Boolean>,
    private val index: MutableIntState,
    private val count: State<Int>,
    private val width: MutableIntState,
    private val volume: MutableFloatState,
    private val image: MutableState<ImageBitmap?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val title: MutableState<String?>,
    private val position: MutableLongState
) : (ImageBitmap) -> Unit {
    /**
     * Each call forwards every constructor field unchanged under the same parameter name, with the
     * new bitmap as loaded.
     */
    override fun invoke(loaded: ImageBitmap) {
        handleMiniPlayerImage(
            flag = flag,
            slots = slots,
            visible = visible,
            progress = progress,
            playing = playing,
            index = index,
            count = count,
            width = width,
            volume = volume,
            image = image,
            loading = loading,
            error = error,
            title = title,
            position = position,
            loaded = loaded
        )
    }
}
