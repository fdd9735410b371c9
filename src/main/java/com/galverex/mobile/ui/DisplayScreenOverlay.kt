package com.galverex.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galverex.mobile.network.ApiClient

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Poll period for this device's screen overlay. */
private const val SCREEN_POLL_MS = 20_000L

/**
 * Keeps in sync with this device's live screen overlay: while [active], the server is asked
 * every [SCREEN_POLL_MS]. Until a first answer arrives, a state is built from the given flags.
 */
@Composable
fun rememberDisplayScreen(
    deviceId: String,
    active: Boolean,
    planEnded: Boolean = false,
    poweredOff: Boolean = false,
    wakeIso: String? = null,
    sleeping: Boolean = false,
): DisplayScreenState {
    // Keyed on deviceId only, so switching device drops the last server answer and the fallback
    // built from the flags shows again until the new device answers.
    var state by remember(deviceId) { mutableStateOf<DisplayScreenState?>(null) }
    // A change of planEnded or poweredOff restarts the effect, which polls at once instead of
    // waiting out the rest of the period. The last server answer is kept meanwhile.
    LaunchedEffect(deviceId, active, planEnded, poweredOff) {
        // Once inactive, polling stops, but a server answer already received is still returned
        // below.
        if (!active) return@LaunchedEffect
        while (true) {
            val dto = try {
                ApiClient.create().displayScreen(deviceId).data
            } catch (_: Throwable) {
                null // a failed round is retried on the next poll
            }
            // A failed or empty round leaves the previous state in place.
            if (dto != null) state = DisplayScreenRules.fromServer(dto, System.currentTimeMillis())
            delay(SCREEN_POLL_MS)
        }
    }
    // Without a server answer, the power-off stage applies only while the plan runs.
    val off = !planEnded && poweredOff
    // The fallback shows a wake time only for the power-off stage; a plan-ended device without a
    // server answer never gets one.
    return state ?: DisplayScreenState(
        planEnded,
        off,
        off && sleeping,
        if (off) DisplayScreenRules.parseIso(wakeIso) else null,
    )
}

/**
 * The current time, refreshed at the next end of something on [screen] (between 250 ms and
 * 5 s ahead) until nothing is left to end.
 */
@Composable
fun rememberScreenNow(screen: DisplayScreenState): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(screen) {
        while (true) {
            now = System.currentTimeMillis()
            val end = DisplayScreenRules.nextEnd(screen, now) ?: break
            // A past or near end still waits 250 ms, and a far one is re-checked every 5 s. For
            // example, an end 60 s ahead wakes this loop twelve times.
            delay((end - now).coerceIn(250L, 5000L))
        }
        now = System.currentTimeMillis()
    }
    return now
}

/** Local wall-clock time as HH:mm. */
fun clockText(epochMs: Long): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = epochMs
    return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
}

@Composable
fun PowerOffStage(
    wakeAtMs: Long?,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    sleeping: Boolean = false,
) {
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.BottomCenter) {
        // Sleeping wins over a scheduled power-off when both flags are set.
        val label = when {
            sleeping && wakeAtMs != null -> "Sleeping · wakes at ${clockText(wakeAtMs)}"
            sleeping -> "Sleeping"
            wakeAtMs != null -> "Switched off by schedule · on at ${clockText(wakeAtMs)}"
            else -> "Switched off by schedule"
        }
        Text(
            label,
            color = Color.White.copy(alpha = 0.45f),
            fontSize = if (large) 13.sp else 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 16.sp else 12.sp,
            modifier = Modifier.padding(bottom = if (large) 12.dp else 6.dp),
        )
    }
}

fun sourceActiveText(source: ScreenSource): String = "${source.label} source is active"

@Composable
fun SourceStage(
    source: ScreenSource,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    Box(modifier = modifier.background(Color(0xFF0B1220)), contentAlignment = Alignment.Center) {
        Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            sourceActiveText(source),
            color = Color.White,
            fontSize = if (large) 18.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 22.sp else 16.sp,
        )
        // "Chosen on the display" when the source was not set by schedule.
        // Otherwise "Source Schedule" + the return time when untilMs is known.
        val scheduleText = if (!source.bySchedule) {
            "Chosen on the display"
        } else {
            // Without untilMs the label has no return time.
            source.untilMs?.let { u -> "Source Schedule · GalveRex again at ${clockText(u)}" } ?: "Source Schedule"
        }
        Text(
            scheduleText,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = if (large) 13.sp else 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 16.sp else 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 2.dp, end = 8.dp),
        )
        }
    }
}

@Composable
fun RenewStage(
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.BottomCenter) {
        Text(
            "Renew your subscription",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = if (large) 13.sp else 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 16.sp else 12.sp,
            modifier = Modifier.padding(bottom = if (large) 12.dp else 6.dp),
        )
    }
}

/**
 * Renders the full screen on top of whatever content is behind — a full-screen message,
 * a tickers strip pinned over the content's bottom edge, and picture/clock widgets. Nothing
 * at all when the layer has nothing to show.
 *
 * Sized by the minimum screen dimension so proportions hold on phones, tablets and TVs alike.
 */
@Composable
fun DisplayScreenOverlay(screen: DisplayScreenState, modifier: Modifier = Modifier) {
    val now = rememberScreenNow(screen)
    val full = DisplayScreenRules.fullScreen(screen, now)
    // A full-screen message hides the ticker strip, so tickers are not even computed then.
    val tickers = if (full == null) DisplayScreenRules.tickers(screen, now) else emptyList()
    // With nothing to show, no layout is composed, so the content behind gets no clipping box.
    if (full == null && tickers.isEmpty() && screen.widgets.isEmpty()) return

    // clipToBounds: a scaled, oversized message must not float over whatever sits around
    // the stage.
    BoxWithConstraints(modifier = modifier.fillMaxSize().clipToBounds()) {
        val w = maxWidth.value
        val h = maxHeight.value
        val minDp = minOf(w, h)
        // The strip is 11% of the smaller side. On a 1920×1080 dp stage that is 118.8 dp.
        val tickerHeight = minDp * 0.11f
        // Widgets come first, so a full-screen message or the ticker strip, composed after them,
        // draws on top.
        if (screen.widgets.isNotEmpty()) {
            // The ticker strip is a bottom overlay on top of the content, so bottom-corner
            // widgets lift clear of it by the strip's height (or stay where they are when no
            // strip renders).
            Widgets(this, screen, minDp, w, if (tickers.isNotEmpty()) tickerHeight else 0f)
        }
        if (full != null) {
            FullScreenMessage(full, w, h, minDp)
        } else if (tickers.isNotEmpty()) {
            TickerStrip(tickers, tickerHeight, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun FullScreenMessage(msg: ScreenMessage, w: Float, h: Float, minDp: Float) {
    val fontSize = with(LocalDensity.current) {
        // The text box is 86% × 80% of the stage, inside the 6% padding on each side below.
        // fullScreenFontSize yields a dp value that is turned into sp here.
        DisplayScreenRules.fullScreenFontSize(w * 0.86f, h * 0.80f, msg.text.length).dp.toSp()
    }
    // Emergency mode: a thick white border whose alpha pulses.
    val borderAlpha = if (msg.emergency) {
        val pulse = rememberInfiniteTransition(label = "emergency")
        pulse.animateFloat(
            initialValue = 0.35f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "border",
        ).value
    } else 0f
    val emergencyMod = if (msg.emergency) {
        // The border is at least 2 dp, else 2.5% of the smaller side. For example, 1080 dp gives
        // 27 dp.
        Modifier.border(maxOf(2f, minDp * 0.025f).dp, Color.White.copy(alpha = borderAlpha))
    } else Modifier
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(msg.backgroundColor))
            .then(emergencyMod),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            msg.text,
            color = Color(msg.textColor),
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = fontSize * 1.2f,
            modifier = Modifier.padding(horizontal = (w * 0.06f).dp, vertical = (h * 0.06f).dp),
        )
    }
}

/** A classic scrolling news ticker pinned over the bottom edge of the content stage. */
@Composable
private fun TickerStrip(tickers: List<ScreenMessage>, height: Float, modifier: Modifier) {
    // Messages are joined into one line, so they scroll as a single text.
    val text = tickers.joinToString("        •        ") { it.text }
    val lead = tickers.first() // the strip takes the first message's theme
    val fontSize = with(LocalDensity.current) { (height * 0.5f).dp.toSp() }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(Color(lead.backgroundColor).copy(alpha = 0.92f))
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Pixels, not dp, because the offset feeds graphicsLayer translationX.
        val stripWidthPx = constraints.maxWidth.toFloat()
        var textWidthPx by remember(text) { mutableIntStateOf(0) }
        // The offset starts at the strip's right edge, so before the first measure the text sits
        // just outside the clipped strip.
        val offset = remember(text) { Animatable(stripWidthPx) }
        // Keyed on the measured width and the strip width too. A resize or the first measure
        // restarts the scroll from the right edge.
        LaunchedEffect(text, textWidthPx, stripWidthPx) {
            val t = textWidthPx
            if (t <= 0) return@LaunchedEffect // not measured yet
            offset.snapTo(stripWidthPx)
            // Constant speed: the text travels from the right edge until it has fully left.
            val speedPxPerSec = stripWidthPx * 1000f / 138_000f
            val distance = stripWidthPx + t
            val durationMs = (distance / speedPxPerSec * 1000f).toInt()
            // The scroll runs once per key set and stops with the text past the left edge; it
            // starts again only when text, text width or strip width change.
            offset.animateTo(-t.toFloat(), animationSpec = tween(durationMillis = durationMs, easing = LinearEasing))
        }
        // Unbounded wrapContentWidth lets the text measure its full width beyond the strip. Capped
        // to the strip, the measured width and the scroll distance would be too short.
        Text(
            text,
            color = Color(lead.textColor),
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = fontSize,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .onSizeChanged { textWidthPx = it.width }
                .graphicsLayer { translationX = offset.value },
        )
    }
}

/**
 * Corner picture/clock widgets over the content stage, grouped per corner in a column
 * anchored at the corner — top corners grow downward, bottom corners upward.
 *
 * Sized by the minimum screen dimension (phones, tablets and TVs alike hold the same
 * proportions); pictures are at most 45% of the screen width.
 */
@Composable
private fun Widgets(
    scope: BoxWithConstraintsScope,
    state: DisplayScreenState,
    minDp: Float,
    screenWidthDp: Float,
    // Extra space under the bottom corners: the ticker strip's height when a strip renders,
    // else 0 — without it a bottom-corner widget hides behind the strip.
    bottomInset: Float,
) {
    val margin = minDp * 0.03f
    // groupBy keeps the server's order within each corner.
    state.widgets.groupBy { it.corner }.forEach { (corner, group) ->
        val top = corner == "tl" || corner == "tr"
        val left = corner == "tl" || corner == "bl"
        // Any corner value other than tl, tr and bl lands bottom-right, matching top and left both
        // being false.
        val alignment = when (corner) {
            "tl" -> Alignment.TopStart
            "tr" -> Alignment.TopEnd
            "bl" -> Alignment.BottomStart
            else -> Alignment.BottomEnd
        }
        Column(
            modifier = with(scope) { Modifier.align(alignment) }.padding(
                start = margin.dp, top = margin.dp, end = margin.dp,
                bottom = (margin + bottomInset).dp,
            ),
            verticalArrangement = Arrangement.spacedBy((margin / 2).dp),
            horizontalAlignment = if (left) Alignment.Start else Alignment.End,
        ) {
            // Flow direction: top corners down, bottom corners up (closest to the corner
            // first) — the server's list order, reversed for the bottom stacks.
            val ordered = if (top) group else group.asReversed()
            // A widget with a clock is always a clock; imageUrl is only used when clock is null.
            ordered.forEach { widget ->
                if (widget.clock != null) ClockWidget(widget, widget.clock, minDp, state.clockOffsetMs)
                else PictureWidget(widget, minDp, screenWidthDp)
            }
        }
    }
}

@Composable
private fun PictureWidget(widget: ScreenWidget, minDp: Float, screenWidthDp: Float) {
    // A widget with neither clock nor imageUrl renders nothing.
    val url = widget.imageUrl ?: return
    // The fetch below runs only when WidgetPictures.get gives null for this url.
    var bitmap by remember(url) { mutableStateOf(WidgetPictures.get(url)) }
    LaunchedEffect(url) {
        // If the fetch yields null, the widget stays empty until the url changes.
        if (bitmap == null) bitmap = withContext(Dispatchers.IO) { loadPicture(url) }
    }
    val loaded = bitmap ?: return // a picture that is not loaded shows nothing
    Image(
        bitmap = loaded,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .height((widget.heightRatio * minDp).dp)
            .widthIn(max = (screenWidthDp * 0.45f).dp)
            .alpha(widget.opacity),
    )
}

/**
 * Live clock/date widget. Re-reads the clock at each tick the clock shows; when a background
 * color is set, the whole widget draws on a rounded plate and the text casts no shadow.
 */
@Composable
private fun ClockWidget(widget: ScreenWidget, clock: ScreenClock, minDp: Float, offsetMs: Long) {
    // Every reading of the clock is shifted by offsetMs, for the time and the date alike.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() + offsetMs) }
    // Wake up on the next tick of the displayed time instead of at a fixed rate.
    LaunchedEffect(clock, offsetMs) {
        while (true) {
            now = System.currentTimeMillis() + offsetMs
            delay(DisplayScreenRules.msUntilNextTick(now, clock))
        }
    }
    val fontSize = with(LocalDensity.current) {
        // The time's font height is heightRatio of the smaller side, at least 6 dp. For example,
        // 0.05 × 1080 gives 54 dp.
        maxOf(6f, widget.heightRatio * minDp).dp.toSp()
    }
    // The shadow only reads on a plain background: skip it when the plate carries the text.
    val shadow = if (clock.backgroundColor != null) null else Shadow(
        color = Color.Black.copy(alpha = 0.7f),
        offset = Offset(0f, 1f),
        blurRadius = 4f,
    )
    // Background comes before padding, so the padding is inside the plate: 35% and 15% of the font
    // height, i.e. 18.9 dp and 8.1 dp for 54 dp.
    val plate = clock.backgroundColor?.let {
        Modifier
            .background(
                Color(it).copy(alpha = 0.88f),
                RoundedCornerShape((minDp * 0.012f).dp),
            )
            .padding(horizontal = (widget.heightRatio * minDp * 0.35f).dp, vertical = (widget.heightRatio * minDp * 0.15f).dp)
    } ?: Modifier
    // Alpha is applied before the plate, so the plate fades with the text.
    Box(modifier = Modifier.alpha(widget.opacity).then(plate), contentAlignment = Alignment.TopStart) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                DisplayScreenRules.timeText(now, clock),
                color = Color(clock.textColor),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize * 1.1f,
                maxLines = 1,
                softWrap = false,
                style = TextStyle(shadow = shadow),
            )
            if (clock.showDate) {
                Text(
                    DisplayScreenRules.dateText(now, clock),
                    color = Color(clock.textColor),
                    fontSize = fontSize * 0.45f,
                    fontWeight = FontWeight.Medium,
                    lineHeight = fontSize * 0.55f,
                    maxLines = 1,
                    softWrap = false,
                    style = TextStyle(shadow = shadow),
                )
            }
        }
    }
}
