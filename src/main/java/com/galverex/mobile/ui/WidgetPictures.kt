package com.galverex.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.ConcurrentHashMap

/** The pictures of picture widgets by url, fetched once per process. */
object WidgetPictures {
    private val pictures = ConcurrentHashMap<String, ImageBitmap>()

    /** The picture already fetched for [url], if any. */
    fun get(url: String): ImageBitmap? = pictures[url]

    /** Fetches and decodes [url], blocking: call it off the main thread. Null when that fails. */
    fun load(url: String): ImageBitmap? =
        get(url) ?: runCatching { ImageCache.decode(ImageCache.download(url)) }.getOrNull()?.also { pictures[url] = it }
}
