/*
 * Builds the Players screen preview from a list of DeviceDto targets as a swipeable 16:9 pager,
 * with one page per target and pager dots below. The page order is frozen per set of target ids,
 * while each page looks up the current DTO by id so its status stays fresh. Each page feeds the
 * target's fields through rememberDisplayScreen and darkScreenState, then derives one playlist id,
 * a status label and a badge playlist name. From these it picks a stage: plan-ended, powered-off,
 * source, an idle glyph, or a MiniPlayer. Tapping a page that has a playlist opens
 * FullScreenPlayerActivity, and TvGlyph draws the idle and empty placeholders.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.FullScreenPlayerActivity
import com.galverex.mobile.network.DeviceDto

/**
 * The top visual of the Players screen: a horizontal pager of 16:9 player
 * panels, one per target, with pager dots.
 *
 * Every panel shows what that screen is rendering — a mini-player of its
 * resolved playlist — with the target's status badge overlaid at the top-right
 * so it doesn't block the frame.
 */
@Composable
fun PlayerPreviewCard(devices: List<DeviceDto>, loading: Boolean) {
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the clipped fill.
    val shape = RoundedCornerShape(18.dp)

    // Targets listed online & playing first, then by name. The order is only
    // recomputed when the set of target ids changes, so pages stay stable while
    // statuses change.
    val orderedIds = remember(devices.map { it.id }.toSet()) {
        // For example, A offline, B online with no running playlist name and C online and playing
        // sort as C, B, A; ties fall back to the lowercased name. The statuses used are those at
        // the moment the id set last changed, so a target that later goes offline keeps its page.
        devices
            .sortedWith(
                compareByDescending<DeviceDto> { it.isReachable }
                    .thenByDescending { !it.runningPlaylistName.isNullOrBlank() }
                    .thenBy { it.name.lowercase() },
            )
            .map { it.id }
    }
    // Rebuilt on every recomposition so each page reads the newest DTO for its id; if ids repeat,
    // associateBy keeps the last one.
    val devicesById = devices.associateBy { it.id }
    // Applies the remembered order to the fresh DTOs, dropping any id with no current entry.
    val ordered = orderedIds.mapNotNull { devicesById[it] }

    // Clip comes before background so the card fill takes the rounded shape, and the 16:9 ratio
    // fixes the height from the full width.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(shape)
            .background(Neon.card)
            .border(1.dp, Neon.outline, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // With no targets, the card shows a spinner while loading is true, and otherwise the
            // idle placeholder.
            ordered.isEmpty() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (loading) {
                    CircularProgressIndicator(color = Neon.cyan)
                } else {
                    TvGlyph(Neon.textDim)
                    Text(
                        "Player Screen",
                        color = Neon.textDim,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Text("No displays yet", color = Neon.textDim.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
            else -> {
                // The page count is read through a lambda, so the pager follows changes to the
                // ordered list size.
                val pager = rememberPagerState { ordered.size }
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.fillMaxSize(),
                    key = { index -> ordered.getOrNull(index)?.id ?: index },
                ) { page ->
                    val device = ordered.getOrNull(page) ?: return@HorizontalPager
                    val online = device.isReachable
                    // settledPage changes only once a swipe comes to rest, so at most one page is
                    // active at a time; the flag goes to rememberDisplayScreen and MiniPlayer.
                    val active = pager.settledPage == page
                    // The panel mirrors the target's full displayed state — not
                    // just the playing frame.
                    val display = rememberDisplayScreen(
                        device.id,
                        active,
                        device.planEnded,
                        device.scheduledOff,
                        device.scheduledOnAt,
                        device.sleeping,
                    )
                    // powered-off and sleeping are taken from this combined result rather than
                    // from display, while plan-ended still comes from display.
                    val darkScreen = darkScreenState(
                        screenOn = device.screenOn,
                        planEnded = display.planEnded,
                        poweredOff = display.poweredOff,
                        sleeping = display.sleeping,
                        online = online,
                    )
                    val poweredOff = darkScreen.poweredOff
                    val sleeping = darkScreen.sleeping
                    val activeSource = display.source
                    val planEnded = display.planEnded
                    // Any of these overlay states takes over the panel, so no playlist is resolved
                    // and the panel is not tappable.
                    val showOverlay = planEnded || poweredOff || activeSource != null
                    // A target that is online with an active source still shows green; only
                    // offline, plan-ended or powered-off turns the badge red.
                    val statusColor = if (online && !planEnded && !poweredOff) Neon.green else Neon.red

                    // The chosen playlist wins over the running one; plan-ended,
                    // powered-off and source states override both.
                    val resolvedPlaylist = device.chosenPlaylistId?.takeIf { !showOverlay && it.isNotBlank() }
                    // Examples: chosen "p1" with no overlay gives "p1", even offline. A blank
                    // chosen id on an online target running "p2" gives "p2". An offline target
                    // with no chosen id gives null, which shows the idle glyph.
                    val miniPlaylistId = when {
                        showOverlay -> null
                        resolvedPlaylist != null -> resolvedPlaylist
                        online -> device.runningPlaylistId?.takeIf { it.isNotBlank() }
                        else -> null
                    }
                    // The mini-player follows the target's running playlist only
                    // when no playlist was chosen for it.
                    val followRunning = online &&
                        !showOverlay &&
                        resolvedPlaylist == null &&
                        !device.runningPlaylistId.isNullOrBlank()
                    // Checks run in priority order. An offline target whose plan ended reads "Plan
                    // ended", and a source label needs the target online, so an offline target
                    // with a source reads "Offline".
                    val statusLabel = when {
                        planEnded -> "Plan ended"
                        // With no onAtMs, the label has no wake or on time attached.
                        poweredOff -> if (sleeping) {
                            display.onAtMs?.let { "Sleeping · wakes at ${clockText(it)}" } ?: "Sleeping"
                        } else {
                            display.onAtMs?.let { "Switched off · on at ${clockText(it)}" } ?: "Switched off"
                        }
                        activeSource != null && online -> sourceActiveText(activeSource)
                        !online -> "Offline"
                        device.runningPlaylistName.isNullOrBlank() -> "Online · no playlist"
                        else -> "Running"
                    }
                    // Playlist name shown in the badge: the chosen one, else the running one.
                    val targetPlaylistName = when {
                        showOverlay -> null
                        resolvedPlaylist != null -> device.chosenPlaylistName
                        else -> device.runningPlaylistName
                    }
                    // Any orientation value other than "portrait", in any letter case, lays the
                    // panel out as landscape.
                    val portrait = device.orientation.equals("portrait", ignoreCase = true)
                    val context = LocalContext.current

                    // The click is disabled whenever miniPlaylistId is null, so overlay stages and
                    // the idle glyph ignore taps.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black)
                            .clickable(enabled = miniPlaylistId != null) {
                                // Tapping the panel opens the full-screen player for its playlist.
                                FullScreenPlayerActivity.start(
                                    context, device.id, miniPlaylistId, device.name, portrait,
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Stage choice follows the same precedence as the status label: plan
                        // ended, then powered off, then source, then playlist presence.
                        when {
                            planEnded -> RenewStage(Modifier.fillMaxSize())
                            poweredOff -> PowerOffStage(
                                display.onAtMs, Modifier.fillMaxSize(), sleeping = sleeping,
                            )
                            activeSource != null -> SourceStage(activeSource, Modifier.fillMaxSize())
                            // No playlist to play: the glyph is dimmer when offline. Online
                            // targets also get DisplayScreenOverlay, framed 9:16 for portrait or
                            // filling the panel for landscape.
                            miniPlaylistId == null -> {
                                TvGlyph(
                                    Color(if (online) 0xFF8C9BB8 else 0xFF5B6B86),
                                )
                                if (online) {
                                    Box(
                                        if (portrait) {
                                            Modifier
                                                .fillMaxHeight()
                                                .aspectRatio(9f / 16f)
                                        } else {
                                            Modifier.fillMaxSize()
                                        },
                                    ) {
                                        DisplayScreenOverlay(display)
                                    }
                                }
                            }
                            portrait -> {
                                // A portrait target's video is inset into the panel as a tall
                                // 9:16 frame with a nested double border. Landscape targets
                                // fill the whole panel below.
                                Box(
                                    Modifier
                                        .fillMaxHeight()
                                        .aspectRatio(9f / 16f)
                                        .border(1.dp, Neon.cyan.copy(alpha = 0.18f))
                                        .padding(1.dp)
                                        .border(1.dp, Color.White.copy(alpha = 0.08f)),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    MiniPlayer(
                                        device.id,
                                        miniPlaylistId,
                                        active,
                                        Modifier.fillMaxSize(),
                                        subscribeRuntime = followRunning,
                                        display = display,
                                        videoPortrait = true,
                                    )
                                }
                            }
                            else -> MiniPlayer(
                                device.id,
                                miniPlaylistId,
                                active,
                                Modifier.fillMaxSize(),
                                subscribeRuntime = followRunning,
                                display = display,
                            )
                        }
                        // Status badge overlay — top-right, semi-transparent
                        Column(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                // Cap the width so a long playlist/device name can't
                                // stretch the pill across (and hide) the whole pane.
                                .widthIn(max = 190.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0x99000000))
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // The device name stays on one line and is ellipsized, so the badge's
                            // width cap holds.
                            Text(
                                device.name,
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 14.sp,
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(statusColor),
                                )
                                Text(
                                    statusLabel,
                                    color = statusColor,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 12.sp,
                                    modifier = Modifier.padding(start = 4.dp),
                                )
                            }
                            // The third badge line appears only when a non-blank playlist name was
                            // resolved, which never happens while an overlay is shown.
                            if (!targetPlaylistName.isNullOrBlank()) {
                                Text(
                                    targetPlaylistName,
                                    color = Color(0xFFD1D5DB),
                                    fontSize = 9.sp,
                                    lineHeight = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // Pager dots — bottom-right. Top-right is reserved for the state badge.
                if (ordered.size > 1) {
                    Row(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 10.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // At most 8 dots are drawn. If there are more targets, pages from index 8
                        // onward highlight no dot, and the dot tracks currentPage rather than
                        // settledPage, so it moves during a swipe.
                        repeat(ordered.size.coerceAtMost(8)) { i ->
                            val selected = i == pager.currentPage
                            Box(
                                Modifier
                                    .height(4.dp)
                                    .width(if (selected) 14.dp else 4.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) Neon.cyan else Neon.outline),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** TV outline with a play arrow inside, shown when there's no live playback. */
@Composable
fun TvGlyph(tint: Color) {
    // Both icons are centered on top of each other; the arrow's bottom padding lifts it slightly
    // above the center of the TV outline.
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Tv, contentDescription = null, tint = tint, modifier = Modifier.size(64.dp))
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = tint,
            modifier = Modifier
                .size(24.dp)
                .padding(bottom = 4.dp),
        )
    }
}
