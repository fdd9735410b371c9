package com.galverex.mobile.ui

import com.galverex.mobile.network.DisplayScreenDto
import com.galverex.mobile.network.ScreenNowPlayingDto
import com.galverex.mobile.network.ScreenSourceDto
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Pure display-screen rules: payload parsing, ad rotation and clock helpers. */
object DisplayScreenRules {

    /**
     * A server-device clock gap within two minutes is treated as no gap, so clockOffsetMs stays 0
     * and the device clock is used as is.
     */
    private const val TRUST_CLOCK_MS = 2 * 60 * 1000L
    /** Upper bound on a message's remaining lifetime (7 days). */
    private const val MAX_MESSAGE_MS = 7 * 24 * 60 * 60 * 1000L
    private val CORNERS = mapOf(
        "top-left" to "tl", "top-right" to "tr",
        "bottom-left" to "bl", "bottom-right" to "br",
    )

    /**
     * Parse + validate/clamp a raw RPC payload; null in → nothing enabled.
     * [nowMs] is the DEVICE clock, used to convert each message's relative
     * `endsInMs` to an absolute device-clock expiry.
     */
    fun fromServer(dto: DisplayScreenDto?, nowMs: Long): DisplayScreenState {
        if (dto == null) {
            return DisplayScreenState()
        }
        val messages = (dto.messages ?: emptyList()).mapNotNull { row ->
            val text = (row.text ?: "").trim().take(500)
            // A missing endsInMs becomes 0 and the row is dropped; 10 days left is cut to 7 days.
            val remaining = min(row.endsInMs ?: 0L, MAX_MESSAGE_MS)
            if (row.id.isNullOrBlank() || text.isEmpty() || remaining <= 0) return@mapNotNull null
            val emergency = row.emergency == true
            ScreenMessage(
                id = row.id,
                text = text,
                fullScreen = row.style == "fullscreen",
                emergency = emergency,
                // SOS keeps its fixed white-on-red; everything else honours
                // the publisher's palette and falls back to the defaults.
                textColor = if (emergency) 0xFFFFFFFFL
                    else parseColor(row.textColor) ?: 0xFFFFFFFFL,
                backgroundColor = if (emergency) 0xFFB71C1CL
                    else parseColor(row.backgroundColor) ?: 0xFF111827L,
                endsAtMs = nowMs + remaining,
            )
        }
        val widgets = (dto.widgets ?: emptyList()).mapNotNull { w ->
            val corner = CORNERS[w.position] ?: return@mapNotNull null
            if (w.id.isNullOrBlank()) return@mapNotNull null
            val heightRatio = (w.heightRatio ?: 0.1).toFloat().coerceIn(0.02f, 0.4f)
            // Opacity is a 0–100 percentage; 5 becomes 0.1 and 150 becomes 1.0.
            val opacity = ((w.opacity ?: 100) / 100f).coerceIn(0.1f, 1f)
            when (w.kind) {
                "clock" -> {
                    val clock = w.clock
                    ScreenWidget(
                        id = w.id,
                        corner = corner,
                        heightRatio = heightRatio,
                        opacity = opacity,
                        clock = ScreenClock(
                            hour24 = clock?.hour24 ?: false,
                            showSeconds = clock?.showSeconds ?: false,
                            showDate = clock?.showDate ?: true,
                            textColor = parseColor(clock?.textColor) ?: 0xFFFFFFFFL,
                            backgroundColor = parseColor(clock?.backgroundColor),
                            // A missing offset defaults to UTC+5:30; any
                            // offset is clamped to ±14 hours.
                            utcOffsetMinutes = (clock?.utcOffsetMinutes ?: 330)
                                .coerceIn(-14 * 60, 14 * 60),
                        ),
                    )
                }
                "picture" -> {
                    val url = w.image?.url
                        ?.takeIf { it.startsWith("http") }
                        ?: return@mapNotNull null
                    ScreenWidget(
                        id = w.id,
                        corner = corner,
                        heightRatio = heightRatio,
                        opacity = opacity,
                        imageUrl = url,
                    )
                }
                else -> null
            }
        }.take(4)
        val ads = (dto.ads ?: emptyList()).mapNotNull { a ->
            if (a.campaignId.isNullOrBlank()) return@mapNotNull null
            // The prefix check accepts both http and https.
            val url = a.url?.takeIf { it.startsWith("http") } ?: return@mapNotNull null
            val plays = a.playsPerDay ?: 0
            if (plays <= 0) return@mapNotNull null
            ScreenAd(
                campaignId = a.campaignId,
                mediaId = a.mediaId ?: "",
                name = a.name ?: "",
                isVideo = a.type.equals("video", ignoreCase = true),
                url = url,
                // At least 1s, so a missing or zero duration can't spin the rotation.
                durationSeconds = (a.durationSeconds ?: 10).coerceAtLeast(1),
                playsPerDay = plays,
                startDate = a.startDate ?: "",
                endDate = a.endDate ?: "",
            )
        }
        val serverMs = parseIso(dto.serverTime)
        // Positive skew means the device clock is behind the server; an unparsable server time
        // means no correction.
        val skew = if (serverMs == null) 0L else serverMs - nowMs
        val planEnded = dto.planEnded == true
        // An ended plan overrides power-off, and either one hides the input source.
        val powerOff = !planEnded && dto.power?.off == true
        // Only clockOffsetMs is trusted-clamped; nowPlaying always gets the raw skew.
        return DisplayScreenState(
            planEnded = planEnded,
            poweredOff = powerOff,
            sleeping = powerOff && dto.power?.bySleep == true,
            onAtMs = if (powerOff) parseIso(dto.power?.onAt) else null,
            source = if (planEnded || powerOff) null else sourceOf(dto.source),
            messages = messages,
            widgets = widgets,
            ads = ads,
            clockOffsetMs = if (abs(skew) > TRUST_CLOCK_MS) skew else 0,
            nowPlaying = nowPlayingOf(dto.nowPlaying, skew),
        )
    }

    /**
     * Re-anchor the server's position into the DEVICE clock frame. Null when
     * the slideshow isn't running or the row is malformed.
     */
    fun nowPlayingOf(dto: ScreenNowPlayingDto?, diffMs: Long): NowPlayingAnchor? {
        if (dto == null || dto.mediaId.isNullOrBlank()) return null
        // A null or negative index makes the whole anchor null.
        val index = dto.index.takeIf { it != null && it >= 0 } ?: return null
        val startedAt = parseIso(dto.startedAt) ?: return null
        // Server-clock start minus skew gives device-clock start. Example: with the server 5,000
        // ms ahead, a server start of 10:00:03 becomes 09:59:58 on the device.
        return NowPlayingAnchor(
            playlistId = dto.playlistId,
            mediaId = dto.mediaId,
            index = index,
            isAd = dto.ad == true,
            startedAtMs = startedAt - diffMs,
        )
    }

    /** The external TV input currently shown, or null when the app is on screen. */
    fun sourceOf(dto: ScreenSourceDto?): ScreenSource? {
        if (dto?.currentInputId == null) return null
        if (dto.external != true || dto.currentInputId == "app") return null
        // Only a scheduled switch to the very input now shown counts as an interruption with an
        // end time.
        val interrupting = dto.scheduled?.inputId == dto.currentInputId
        return ScreenSource(
            label = dto.label?.takeIf { it.isNotBlank() }?.take(40) ?: "Another input",
            bySchedule = interrupting,
            untilMs = if (interrupting) parseIso(dto.scheduled?.until) else null,
        )
    }

    /**
     * The ad to play right now, or null when none is due or live. Among the
     * live + due, the most overdue wins. Consumes one of the campaign's plays
     * for today.
     */
    fun takeDueAd(slots: DisplayAdSlots, ads: List<ScreenAd>, nowMs: Long): ScreenAd? {
        // Local day in yyyy-MM-dd string form, so a lexicographic compare
        // against the ad's start/end dates works.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(nowMs))
        var picked: ScreenAd? = null
        var most = Long.MIN_VALUE
        for (ad in ads) {
            // today is formatted in the device's default time zone; both date bounds are
            // inclusive, and an empty end date leaves the campaign open-ended.
            if (today < ad.startDate || (ad.endDate.isNotEmpty() && today > ad.endDate)) continue
            // Counts are keyed per campaign per local day, so a new day starts from zero without
            // clearing old keys.
            val key = "${ad.campaignId}|$today"
            val used = slots.played[key] ?: 0
            if (used >= ad.playsPerDay) continue
            // Minimum spacing between plays: a whole day split by plays per day.
            val spacing = 86_400_000L / ad.playsPerDay
            // An unseen campaign is anchored with a hash-based stagger; a stored
            // anchor is kept as is.
            val last = slots.last.getOrPut(ad.campaignId) {
                // floorMod keeps the stagger in [0, spacing), so a new campaign is due within one
                // spacing. Example: 24 plays gives spacing 3,600,000; a stagger of 1,000,000 makes
                // it due 2,600,000 ms from now. The anchor is stored even when another ad wins.
                nowMs - Math.floorMod(ad.campaignId.hashCode().toLong(), spacing)
            }
            val sinceSpacing = nowMs - (last + spacing)
            // Strict comparison: on a tie the earlier ad in the list keeps the slot.
            if (sinceSpacing < 0 || sinceSpacing <= most) continue
            most = sinceSpacing
            picked = ad
        }
        picked?.let {
            // Restarts this campaign's spacing from the moment it plays.
            slots.last[it.campaignId] = nowMs
            val key = "${it.campaignId}|$today"
            slots.played[key] = (slots.played[key] ?: 0) + 1
        }
        return picked
    }

    /** Messages whose window hasn't ended yet. */
    private fun active(state: DisplayScreenState, nowMs: Long): List<ScreenMessage> =
        state.messages.filter { it.endsAtMs > nowMs }

    /** The fullscreen takeover to paint, if any (SOS first). */
    fun fullScreen(state: DisplayScreenState, nowMs: Long): ScreenMessage? {
        val fs = active(state, nowMs).filter { it.fullScreen }
        return fs.firstOrNull { it.emergency } ?: fs.firstOrNull()
    }

    /**
     * Stacked ticker bands: unexpired non-fullscreen, SOS first then the rest in
     * list order.
     */
    fun tickers(state: DisplayScreenState, nowMs: Long): List<ScreenMessage> {
        val nonFullscreen = active(state, nowMs).filter { !it.fullScreen }
        val (sos, rest) = nonFullscreen.partition { it.emergency }
        return sos + rest
    }

    /** Earliest expiry among live messages. Null if nothing is live. */
    fun nextEnd(state: DisplayScreenState, nowMs: Long): Long? =
        active(state, nowMs).minOfOrNull { it.endsAtMs }

    /**
     * Auto-scaled fullscreen font: sized from the screen area per character,
     * at least 8, and capped at 22% of the height (the cap itself never below 8).
     */
    fun fullScreenFontSize(width: Float, height: Float, textLength: Int): Float {
        val chars = max(textLength, 1)
        val byArea = sqrt(width * 0.45f * height / (chars * 0.69f))
        // Example: 1920×1080 with 100 chars gives sqrt(933,120 / 69) ≈ 116.3, under the 237.6 cap.
        // On a screen shorter than about 36.4 px the cap becomes 8.
        return min(max(byArea, 8f), max(8f, height * 0.22f))
    }

    /** Parse `#RRGGBB` → 0xFFRRGGBB, null if malformed/absent. */
    fun parseColor(hex: String?): Long? {
        val m = Regex("^#([0-9a-fA-F]{6})$").find(
            hex?.trim() ?: return null,
        ) ?: return null
        // Alpha is forced opaque: "#FF0000" becomes 0xFFFF0000.
        return 0xFF000000L or m.groupValues[1].toLong(16)
    }

    /**
     * Only UTC instants ending in 'Z' are accepted, with or without milliseconds. Offsets such as
     * +05:30 yield null.
     */
    fun parseIso(text: String?): Long? {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        )
        for (pattern in patterns) {
            // A new formatter each time, since SimpleDateFormat instances are not thread-safe.
            val format = java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            // A parse failure falls through to the next pattern instead of throwing.
            runCatching { format.parse(trimmed)?.time }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Calendar fields for [epochMs] in the clock's zone: a fixed offset from
     * UTC, applied by shifting the instant and reading it as pure UTC.
     */
    private fun fieldsAt(epochMs: Long, utcOffsetMinutes: Int): java.util.Calendar =
        java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), java.util.Locale.US)
            .apply { timeInMillis = epochMs + utcOffsetMinutes * 60_000L }

    private val WEEKDAYS = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    private val MONTHS = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * The current time for [look]: 12-hour mode reads "4:05 PM", 24-hour
     * reads "16:05".
     */
    fun timeText(epochMs: Long, look: ScreenClock): String {
        val c = fieldsAt(epochMs, look.utcOffsetMinutes)
        val hour24h = c.get(java.util.Calendar.HOUR_OF_DAY)
        val minute = c.get(java.util.Calendar.MINUTE)
        val sec = if (look.showSeconds) ":%02d".format(java.util.Locale.US, c.get(java.util.Calendar.SECOND)) else ""
        return if (look.hour24) {
            "%02d:%02d%s".format(java.util.Locale.US, hour24h, minute, sec)
        } else {
            val h = hour24h % 12 // 0 is shown as 12 so midnight/noon read 12
            val ampm = if (hour24h < 12) "AM" else "PM"
            "%d:%02d%s %s".format(java.util.Locale.US, h.let { if (it == 0) 12 else it }, minute, sec, ampm)
        }
    }

    /** "Mon, 14 Jun" in the same zone. */
    fun dateText(epochMs: Long, look: ScreenClock): String {
        val c = fieldsAt(epochMs, look.utcOffsetMinutes)
        // DAY_OF_WEEK is 1 for Sunday and MONTH is 0-based, which matches both arrays.
        return "${WEEKDAYS[c.get(java.util.Calendar.DAY_OF_WEEK) - 1]}, " +
            "${c.get(java.util.Calendar.DAY_OF_MONTH)} ${MONTHS[c.get(java.util.Calendar.MONTH)]}"
    }

    /**
     * Clamped delay to the next displayed-value change (next second if seconds
     * are shown, else next minute), at least 50 ms.
     */
    fun msUntilNextTick(epochMs: Long, look: ScreenClock): Long {
        val period = if (look.showSeconds) 1_000L else 60_000L
        // mod stays non-negative even when the shifted instant is negative. Example: 12:34:50
        // local without seconds gives phase 50,000, so the delay is 10,000 ms.
        val phase = (epochMs + look.utcOffsetMinutes * 60_000L).mod(period)
        // The 50 ms floor avoids a near-zero reschedule loop; an exact boundary waits a full
        // period.
        return (period - phase).coerceIn(50L, period)
    }
}
