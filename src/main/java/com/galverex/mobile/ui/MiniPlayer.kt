/*
 * Mirrors a display's playback in a small frame. MiniPlayer loads its MiniItem list, once or every
 * minute when following the display's status. A looping effect then steps through the items,
 * publishing a MiniSlide for each and waiting either for the item's duration or for a video's end
 * signal on a conflated channel. Between items it asks DisplayScreenRules for an ad that is due.
 * The Box draws the current slide with a crossfade, through MiniVideo, MiniAnimation or
 * MiniPicture, with a sound toggle over videos and the overlay on top. loadMiniItems and the three
 * mapping functions turn API rows and ads into MiniItem values with defaults.
 */
package com.galverex.mobile.ui

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.MediaDto
import com.galverex.mobile.network.TvStatusPlaylistDto
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How often a mini-player that follows the display re-reads what the display runs. */
private const val RUNTIME_POLL_MS = 60_000L

/**
 * Plays a display's playlist item after item as the display does: pictures through [ImageCache],
 * videos through [MiniVideo], the ad campaigns due on the display between items, and the live
 * [DisplayScreenOverlay] on top. With [subscribeRuntime] the items are the ones the display's
 * status runs, re-read now and then; else [playlistId] as stored. Items advance only while
 * [active]; the display's now-playing anchor, when it names this playlist, sets where playback
 * starts. [videoPortrait]: the display stands in portrait, so the frame is 9:16.
 */
@Composable
fun MiniPlayer(
    deviceId: String,
    playlistId: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    subscribeRuntime: Boolean = false,
    display: DisplayScreenState = DisplayScreenState(),
    videoPortrait: Boolean = false,
) {
    // null means not loaded yet, which is kept apart from a loaded empty list: only the latter
    // shows the placeholder glyph below. Both reset when the device or playlist changes.
    var items by remember(deviceId, playlistId) { mutableStateOf<List<MiniItem>?>(null) }
    LaunchedEffect(deviceId, playlistId, subscribeRuntime) {
        while (true) {
            // A failed read keeps what plays; the next round tries again.
            runCatching { loadMiniItems(deviceId, playlistId, subscribeRuntime) }.onSuccess { items = it }
            // Without runtime following, one read is enough. With it, the loop polls every
            // RUNTIME_POLL_MS until a key change or leaving composition cancels it.
            if (!subscribeRuntime) break
            delay(RUNTIME_POLL_MS)
        }
    }
    // Handed to takeDueAd each round. It is keyed on the device only, so it survives playlist
    // changes and restarts of the playback loop.
    val slots = remember(deviceId) { DisplayAdSlots() }
    var slide by remember(deviceId, playlistId) { mutableStateOf<MiniSlide?>(null) }
    // CONFLATED holds at most one pending end signal, so trySend from the video never blocks and
    // repeated ends collapse into one.
    val ended = remember { Channel<Unit>(Channel.CONFLATED) }
    // The loop reads the ads and the clock offset through screen, so it always sees the latest
    // display without restarting each time display changes.
    val screen by rememberUpdatedState(display)
    // Only an anchor on this playlist's own items counts; an ad there is the display's turn.
    val anchor = display.nowPlaying?.takeIf { !it.isAd && it.playlistId == playlistId }
    LaunchedEffect(items, active, anchor) {
        // A null or empty list leaves the current slide as it is and starts no loop.
        val list = items?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        // Example: anchored at item 2 that started 4,000 ms ago, playback starts at item 2 with
        // startAt 4,000, so a 10,000 ms picture shows for 6,000 ms more. A start time in the
        // future counts as 0.
        var index = anchor?.index ?: 0
        var startAt = anchor?.let { (System.currentTimeMillis() - it.startedAtMs).coerceAtLeast(0L) } ?: 0L
        var ad: MiniItem? = null
        while (true) {
            // An ad takes this turn without moving index. mod keeps any index in range, so index 7
            // on a 3-item list plays item 1.
            val item = ad ?: list[index.mod(list.size)]
            // The same item keeps its slide number, so a re-anchor doesn't fade it into itself.
            val current = slide
            slide = MiniSlide(if (current?.item == item) current.play else (current?.play ?: 0) + 1, item, startAt)
            // When inactive, the loop publishes just this one slide and stops, so the frame holds
            // still.
            if (!active) break
            // Preloads the following playlist item's picture in a child coroutine while this one
            // shows; a failure is ignored. This is the playlist's next item even when an ad comes
            // first.
            list[(index + 1).mod(list.size)].let { next ->
                if (!next.isVideo && next.url != null) launch { runCatching { preloadImage(next, next.url) } }
            }
            // Drops an end signal left over from an earlier video, so the wait below reacts only
            // to this item's end.
            ended.tryReceive()
            if (item.isVideo) {
                // Waits for the end signal, capped at the video's length, or its slot duration,
                // plus 10 s. For example, a 30,000 ms video waits at most 40,000 ms, so a video
                // that never reports an end can't stall the loop.
                withTimeoutOrNull((item.videoLengthMs ?: item.durationMs) + 10_000L) { ended.receive() }
            } else {
                // Waits the remaining time but at least one second: durationMs 10,000 with startAt
                // 12,000 still shows the picture for 1,000 ms.
                delay((item.durationMs - startAt).coerceAtLeast(1_000L))
            }
            // The anchor offset applies only to the first item after each start of the loop.
            startAt = 0L
            // After an ad, index stays where it is, because it was already advanced when the ad
            // was chosen.
            if (ad == null) index++
            val now = System.currentTimeMillis() + screen.clockOffsetMs
            // null when no ad is due, and the next round plays the next playlist item.
            ad = DisplayScreenRules.takeDueAd(slots, screen.ads, now)?.let(::adItem)
        }
    }

    Box(
        modifier
            .then(if (videoPortrait) Modifier.aspectRatio(9f / 16f) else Modifier)
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        val shown = slide
        // The fade length comes from the incoming slide: 0 for type "none", otherwise its
        // duration, for example 500 ms.
        val fade = shown?.item?.takeIf { it.transitionType != "none" }?.transitionDurationMs?.toInt() ?: 0
        Crossfade(shown, Modifier.fillMaxSize(), tween(fade), label = "slide") { s ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val url = s?.item?.url
                when {
                    // Before the first slide the frame stays black while loading and shows the
                    // glyph only once the list has loaded empty.
                    s == null -> if (items?.isEmpty() == true) TvGlyph(Neon.textDim)
                    url == null -> TvGlyph(Neon.textDim)
                    // Videos are not played while inactive; a dimmed glyph stands in for them.
                    s.item.isVideo && !active -> TvGlyph(Color(0xFF8C9BB8))
                    s.item.isVideo -> {
                        // The poster stays until the first frame shows.
                        var playing by remember(s.play) { mutableStateOf(false) }
                        // Reads MiniPlayerSound.on and the item's muted flag, so flipping the
                        // sound button changes the level MiniVideo observes without rebuilding the
                        // video.
                        val volume = remember(s.item) {
                            derivedStateOf { if (MiniPlayerSound.on && !s.item.muted) 1f else 0f }
                        }
                        MiniVideo(
                            s.item, url, s.startAtMs, volume,
                            onFirstFrame = { playing = true },
                            onEnd = { ended.trySend(Unit) },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Drawn over the video until its first frame shows.
                        if (!playing) TvGlyph(Color(0xFF8C9BB8))
                    }
                    s.item.animated -> MiniAnimation(s.item, url)
                    else -> MiniPicture(s.item, url)
                }
            }
        }
        if (shown?.item?.isVideo == true) {
            // Flips MiniPlayerSound.on, which the volume derivation above and this icon both read.
            IconButton(onClick = { MiniPlayerSound.on = !MiniPlayerSound.on }, modifier = Modifier.align(Alignment.BottomStart)) {
                Icon(
                    if (MiniPlayerSound.on) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    contentDescription = if (MiniPlayerSound.on) "Mute" else "Sound on",
                    tint = Color.White,
                )
            }
        }
        // Drawn last, so it sits above the slide and the sound button.
        DisplayScreenOverlay(display)
    }
}

@Composable
private fun MiniPicture(item: MiniItem, url: String) {
    // Keyed on the item, so a previous picture is not shown under a new key.
    var bitmap by remember(item.key) { mutableStateOf<ImageBitmap?>(null) }
    // A failed load leaves bitmap null, so nothing is drawn for this slide.
    LaunchedEffect(item.key, url) { bitmap = runCatching { loadImage(item, url) }.getOrNull() }
    bitmap?.let {
        Image(
            it,
            contentDescription = item.name,
            contentScale = if (item.fitToScreen) ContentScale.FillBounds else ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun MiniAnimation(item: MiniItem, url: String) {
    var drawable by remember(item.key) { mutableStateOf<Drawable?>(null) }
    LaunchedEffect(item.key, url) { drawable = runCatching { loadAnimatedImage(item, url) }.getOrNull() }
    drawable?.let { d ->
        AndroidView({ ImageView(it) }, Modifier.fillMaxSize()) { view ->
            view.scaleType = if (item.fitToScreen) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
            view.setImageDrawable(d)
            (d as? Animatable)?.start()
        }
    }
}

/** The items to play: what the display's status runs, else the stored playlist (or shared one). */
private suspend fun loadMiniItems(deviceId: String, playlistId: String, runtime: Boolean): List<MiniItem> {
    val api = ApiClient.create()
    if (runtime) {
        // The status playlist is used only when its id is this playlist; otherwise the stored
        // playlist is read below.
        api.tvStatus(deviceId).data.playlist?.takeIf { it.id == playlistId }?.let { return itemsOf(it) }
    }
    // If the device's playlist read throws, the shared playlist is read instead. If that also
    // throws, the error reaches the polling loop, whose runCatching keeps the old items.
    val playlist = runCatching { api.getPlaylist(deviceId, playlistId).data }
        .getOrElse { api.getSharedPlaylist(playlistId).data }
    return playlist.items.map { itemOf(it, playlist.transition ?: "none") }
}

private fun itemsOf(playlist: TvStatusPlaylistDto): List<MiniItem> = playlist.items.map { row ->
    val effect = row.transitionEffect
    MiniItem(
        key = row.mediaId ?: row.id,
        name = row.mediaName,
        isVideo = row.mediaType.equals("video", ignoreCase = true),
        url = row.mediaUrl,
        durationMs = (row.durationSeconds ?: playlist.defaultDurationSeconds ?: 10) * 1000L,
        fitToScreen = false,
        transitionType = effect?.get("type") as? String ?: playlist.transition?.type ?: "none",
        transitionDurationMs = (((effect?.get("durationSeconds") as? Number)?.toDouble()
            ?: playlist.transition?.durationSeconds ?: 0.5) * 1000).toLong(),
        animated = row.animated == true,
        mediaId = row.mediaId,
        videoLengthMs = row.mediaDurationMs,
    )
}

/**
 * Stored playlist items share one transition type with a fixed 500 ms fade and default to 10 s
 * each.
 */
private fun itemOf(media: MediaDto, transition: String) = MiniItem(
    key = media.id,
    name = media.name,
    isVideo = media.type.equals("video", ignoreCase = true),
    url = media.url,
    durationMs = (media.durationSeconds ?: 10) * 1000L,
    fitToScreen = false,
    transitionType = transition,
    transitionDurationMs = 500L,
    mediaId = media.id,
)

private fun adItem(ad: ScreenAd) = MiniItem(
    key = ad.mediaId.ifBlank { ad.campaignId },
    name = ad.name,
    isVideo = ad.isVideo,
    url = ad.url,
    durationMs = ad.durationSeconds * 1000L,
    fitToScreen = false,
    transitionType = "fade",
    transitionDurationMs = 500L,
    mediaId = ad.mediaId.ifBlank { null },
)
