/*
 * Pure unit tests of DisplayScreenRules with no Android runner: fromServer turns a
 * DisplayScreenDto into the display's screen state at a given now, and the helpers render clocks,
 * parse times and colours, and pick due ads from that state. Every case uses the fixed now of
 * 1_700_000_000_000 ms, so expiry times, offsets and tick delays come out as exact numbers. The
 * tests pin which input rows are kept or dropped, how values are clamped or defaulted, and how
 * power, plan end and source hide one another.
 */
package com.galverex.mobile.ui

import com.galverex.mobile.network.DisplayScreenDto
import com.galverex.mobile.network.ScreenAdDto
import com.galverex.mobile.network.ScreenClockDto
import com.galverex.mobile.network.ScreenImageDto
import com.galverex.mobile.network.ScreenMessageDto
import com.galverex.mobile.network.ScreenPowerDto
import com.galverex.mobile.network.ScreenSourceDto
import com.galverex.mobile.network.ScreenSourceScheduleDto
import com.galverex.mobile.network.ScreenWidgetDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayScreenRulesTest {
    /**
     * A whole second, and 20 s past a whole minute in UTC, which the tick asserts rely on.
     */
    private val now = 1_700_000_000_000L
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private val day = 86_400_000L

    @Test fun fromServerKeepsAndDropsMessagesWidgetsAndAds() {
        val state = DisplayScreenRules.fromServer(
            DisplayScreenDto(
                messages = listOf(
                    ScreenMessageDto("m1", "  Hello ", "ticker", textColor = "#00FF00", backgroundColor = "bad", endsInMs = 60_000),
                    ScreenMessageDto("m2", "SOS", "fullscreen", emergency = true, textColor = "#000000", endsInMs = 10 * day),
                    ScreenMessageDto("m3", "   ", endsInMs = 60_000),
                    ScreenMessageDto("m4", "no end"),
                    ScreenMessageDto(null, "no id", endsInMs = 60_000),
                ),
                widgets = listOf(
                    ScreenWidgetDto("w1", "clock", "top-left", opacity = 5, clock = ScreenClockDto(hour24 = true)),
                    ScreenWidgetDto("w2", "picture", "bottom-right", 0.9, image = ScreenImageDto("https://x/p.png")),
                    ScreenWidgetDto("w3", "picture", "top-right", image = ScreenImageDto("file:///p.png")),
                    ScreenWidgetDto("w4", "clock", "middle"),
                    ScreenWidgetDto("w5", "weather", "top-left"),
                ) + (6..9).map { ScreenWidgetDto("w$it", "clock", "bottom-left") },
                ads = listOf(
                    ScreenAdDto("c1", url = "http://x/a.png", playsPerDay = 3, durationSeconds = 0, type = "VIDEO"),
                    ScreenAdDto("c2", url = "http://x/b.png", playsPerDay = 0),
                    ScreenAdDto("c3", url = "ftp://x/c.png", playsPerDay = 3),
                    ScreenAdDto(null, url = "http://x/d.png", playsPerDay = 3),
                ),
            ),
            now,
        )
        // m3 has blank text, m4 no end time and the last no id, so only m1 and m2 survive.
        assertEquals(listOf("m1", "m2"), state.messages.map { it.id })
        val (ticker, sos) = state.messages
        assertEquals("Hello", ticker.text)
        // The green text gains full alpha, and the unparseable "bad" background falls back to
        // 0xFF111827.
        assertEquals(0xFF00FF00L to 0xFF111827L, ticker.textColor to ticker.backgroundColor)
        // A relative endsInMs becomes an absolute time: now plus 60_000.
        assertEquals(now + 60_000, ticker.endsAtMs)
        // SOS keeps white on red whatever the palette; ten days are cut to seven.
        assertEquals(0xFFFFFFFFL to 0xFFB71C1CL, sos.textColor to sos.backgroundColor)
        assertEquals(now + 7 * day, sos.endsAtMs)
        // The emergency fullscreen message is the one fullScreen returns while it runs.
        assertEquals(sos, DisplayScreenRules.fullScreen(state, now))
        assertEquals(listOf(ticker), DisplayScreenRules.tickers(state, now))
        // At exactly its end time the ticker is already gone, so the end is exclusive.
        assertEquals(listOf<ScreenMessage>(), DisplayScreenRules.tickers(state, now + 60_000))

        // w3's file URL, w4's unknown position and w5's unknown kind are dropped, and of the four
        // valid bottom-left clocks only w6 and w7 remain, leaving four widgets in all.
        assertEquals(listOf("w1", "w2", "w6", "w7"), state.widgets.map { it.id })
        val (clock, picture) = state.widgets
        // Position names shrink to corner codes, and an opacity of 5 comes out as 0.1.
        assertEquals("tl" to 0.1f, clock.corner to clock.opacity)
        // Unset clock fields take defaults, such as white text and a UTC offset of 330 minutes.
        assertEquals(ScreenClock(true, false, true, 0xFFFFFFFFL, null, 330), clock.clock)
        // The picture keeps its https URL, and its height ratio comes out as 0.4.
        assertEquals(Triple("br", 0.4f, "https://x/p.png"), Triple(picture.corner, picture.heightRatio, picture.imageUrl))

        // c2 plays zero times a day, c3 uses ftp and the last has no id, so only c1 stays.
        assertEquals(listOf("c1"), state.ads.map { it.campaignId })
        // The VIDEO type is matched, and a zero duration is raised to one second.
        assertEquals(true to 1, state.ads[0].isVideo to state.ads[0].durationSeconds)
        // c1 has no dates, so it plays every day once its spacing has passed.
        val slots = DisplayAdSlots().apply { last["c1"] = now - day }
        // With its last play a full day back, c1 is due again at now.
        assertEquals("c1", DisplayScreenRules.takeDueAd(slots, state.ads, now)?.campaignId)
    }

    @Test fun planEndedHidesPowerAndSourceWhilePowerHidesSource() {
        val source = ScreenSourceDto("hdmi-1", "HDMI 1", true, ScreenSourceScheduleDto("hdmi-1", "2023-11-14T23:00:00Z"))
        val on = DisplayScreenRules.fromServer(DisplayScreenDto(source = source, serverTime = "2023-11-14T22:13:20.000Z"), now)
        // The scheduled switch time parses to now plus 2_800_000 ms, and a serverTime equal to now
        // gives no clock offset.
        assertEquals(ScreenSource("HDMI 1", true, 1_700_002_800_000L), on.source)
        assertEquals(0L, on.clockOffsetMs)
        val off = DisplayScreenRules.fromServer(
            DisplayScreenDto(source = source, power = ScreenPowerDto(true, true, "2023-11-15T06:00:00Z")), now,
        )
        assertTrue(off.poweredOff && off.sleeping)
        // onAtMs is now plus 28_000_000 ms, and a display that is off drops its source.
        assertEquals(1_700_028_000_000L, off.onAtMs)
        assertNull(off.source)
        val ended = DisplayScreenRules.fromServer(DisplayScreenDto(source = source, power = ScreenPowerDto(true), planEnded = true), now)
        // An ended plan overrides power: poweredOff reads false, yet the source stays hidden.
        assertTrue(ended.planEnded && !ended.poweredOff && ended.source == null)
        // A server clock ten minutes ahead is trusted as the offset.
        assertEquals(600_000L, DisplayScreenRules.fromServer(DisplayScreenDto(serverTime = "2023-11-14T22:23:20Z"), now).clockOffsetMs)
    }

    @Test fun clockHelpers() {
        // The base look renders 12-hour without seconds at UTC, as the first assert shows.
        val look = ScreenClock(false, false, true, 0, null, 0)
        // 2023-11-14T22:13:20Z
        assertEquals("10:13 PM", DisplayScreenRules.timeText(now, look))
        // Adding 330 minutes to 22:13:20 crosses midnight to 03:43:20 the next day.
        assertEquals("03:43:20", DisplayScreenRules.timeText(now, look.copy(hour24 = true, showSeconds = true, utcOffsetMinutes = 330)))
        // 120 minutes later is 00:13, which the 12-hour form writes as 12:13 AM.
        assertEquals("12:13 AM", DisplayScreenRules.timeText(now, look.copy(utcOffsetMinutes = 120)))
        // The date follows the offset too, so +330 minutes lands on the next day.
        assertEquals("Wed, 15 Nov", DisplayScreenRules.dateText(now, look.copy(utcOffsetMinutes = 330)))
        // now is 20 s into its minute, so a minute clock next ticks in 40_000 ms; with seconds
        // shown, the next whole second is 1_000 ms away.
        assertEquals(40_000L, DisplayScreenRules.msUntilNextTick(now, look))
        assertEquals(1_000L, DisplayScreenRules.msUntilNextTick(now, look.copy(showSeconds = true)))
        // A time with a numeric offset instead of Z is refused.
        assertNull(DisplayScreenRules.parseIso("2023-11-14T22:13:20+05:30"))
        // Surrounding spaces are trimmed and six hex digits gain full alpha; the three-digit short
        // form is refused.
        assertEquals(0xFFFF0000L, DisplayScreenRules.parseColor(" #ff0000 "))
        assertNull(DisplayScreenRules.parseColor("#f00"))
    }
}
