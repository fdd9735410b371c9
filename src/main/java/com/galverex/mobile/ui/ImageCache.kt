package com.galverex.mobile.ui

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galverex.mobile.media.MediaCache
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The players' pictures, decoded once per item key and kept in memory. The file MediaCache holds
 * for the key is read first; else the url is downloaded.
 */
object ImageCache {
    private val bitmaps = ConcurrentHashMap<String, ImageBitmap>()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** The picture of [key]; throws when it can be neither read nor decoded. */
    suspend fun load(key: String, url: String): ImageBitmap =
        bitmaps[key] ?: withContext(Dispatchers.IO) { decode(bytes(key, url)) }.also { bitmaps[key] = it }

    /**
     * An animated picture (GIF, animated WebP) as a drawable to start; not kept, as each player
     * runs its own. Before Android 9 it is the still first frame.
     */
    suspend fun loadAnimation(key: String, url: String): Drawable = withContext(Dispatchers.IO) {
        val bytes = bytes(key, url)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
        } else {
            BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
    }

    internal fun decode(bytes: ByteArray): ImageBitmap =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() ?: throw IOException("Not a picture")

    private fun bytes(key: String, url: String): ByteArray =
        MediaCache.localPath(key)?.let { File(it).readBytes() } ?: download(url)

    internal fun download(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body?.bytes() ?: throw IOException("Empty answer")
        }
}
