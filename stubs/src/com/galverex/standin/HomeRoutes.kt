/*
 * Part of the STAND-IN for the GalveRex server (see StandIn.kt): the home's routes. A display's
 * status (its running playlist), what its screen shows on top of the content (built from the state
 * the controls and displays routes write), and the organization's storage with its expansion
 * requests. Billing is not rebuilt: a storage request stays pending_payment, whatever is claimed.
 */
package com.galverex.standin

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

private const val GB = 1_073_741_824L
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun StandIn.homeRoutes() {
    route("GET", "mobile/tvs/{id}/status") { call ->
        val device = call.db.orgDevice(call)
        mapOf("playlist" to call.db.find("playlists", device.str("runningPlaylistId"))?.let { statusPlaylist(it, call) })
    }

    route("GET", "mobile/tvs/{id}/screen") { call ->
        val device = call.db.orgDevice(call)
        val id = device.str("id")
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val nowMs = now.toInstant().toEpochMilli()
        val power = call.db.power(device, now)
        val source = call.db.source(device, now)
        val planEnded = device.bool("planEnded")
        val playing = device.bool("online") && !planEnded && !power.bool("off") && !source.bool("external")
        JsonObject().apply {
            add("messages", jsonArrayOf(call.db.rows("screenMessages").filter {
                it.str("deviceId") == id && (it.get("endsAtMs")?.asLong ?: 0L) > nowMs
            }.map { m ->
                JsonObject().apply {
                    listOf("id", "text", "style", "textColor", "backgroundColor").forEach { addProperty(it, m.str(it)) }
                    addProperty("emergency", m.bool("emergency"))
                    addProperty("endsInMs", m.get("endsAtMs").asLong - nowMs)
                }
            }))
            add("widgets", jsonArrayOf(call.db.rows("screenWidgets").filter { it.str("deviceId") == id }))
            add("ads", jsonArrayOf(call.db.rows("screenAds").filter { it.str("deviceId") == id }.map { ad ->
                ad.deepCopy().apply { add("url", mediaView(call.db.require("media", ad.str("mediaId")), call).get("url")) }
            }))
            add("source", source)
            add("nowPlaying", if (playing) call.db.nowPlaying(device, nowMs) else null)
            add("power", power)
            addProperty("planEnded", planEnded)
            addProperty("serverTime", ISO.format(now))
        }
    }

    route("GET", "mobile/storage") { call ->
        val org = call.organizationId
        val now = OffsetDateTime.now()
        val base = call.db.rows("storageQuotas").firstOrNull { it.str("organizationId") == org }?.int("baseGb") ?: 0
        val expansions = call.db.rows("storageExpansions").filter {
            it.str("organizationId") == org && OffsetDateTime.parse(it.str("validUntil")).isAfter(now)
        }
        val used = call.db.rows("media").filter { it.str("organizationId") == org }
            .sumOf { (mediaBytes(it.str("file")!!)?.size ?: 0).toLong() }
        val total = (base + expansions.sumOf { it.int("sizeGb") ?: 0 }) * GB
        mapOf(
            "usedBytes" to used,
            "totalBytes" to total,
            "space" to mapOf(
                "usedBytes" to used, "totalBytes" to total, "availableBytes" to total - used,
                "activeExpansions" to expansions.map { mapOf("sizeGb" to it.int("sizeGb"), "validUntil" to it.str("validUntil")) },
            ),
            "plans" to call.db.obj("storagePlans"),
            "requests" to call.db.rows("storageRequests").filter { it.str("organizationId") == org },
        )
    }

    route("POST", "mobile/storage/requests") { call ->
        val plans = call.db.obj("storagePlans")
        val block = plans.int("blockGb")!!
        val size = call.json.int("sizeGb") ?: throw Failure(400, "sizeGb is required")
        val months = call.json.int("months") ?: throw Failure(400, "months is required")
        if (size < block || size % block != 0 || size > plans.int("maxCustomGb")!!) {
            throw Failure(400, "Choose a size in steps of $block GB")
        }
        if (months !in plans.array("months").map { it.asInt }) throw Failure(400, "Choose one of the offered periods")
        val label = plans.array("sizes").map { it.asJsonObject }.firstOrNull { it.int("sizeGb") == size }?.str("label")
            ?: if (size >= 1000 && size % 1000 == 0) "${size / 1000} TB" else "$size GB"
        JsonObject().apply {
            addProperty("id", call.db.newId("sr"))
            addProperty("organizationId", call.organizationId)
            addProperty("sizeGb", size)
            addProperty("sizeLabel", label)
            addProperty("months", months)
            addProperty("totalAmount", size / block * plans.get("pricePerBlock").asDouble * months)
            addProperty("status", "pending_payment")
            addProperty("createdAt", Instant.now().toString())
        }.also { call.db.table("storageRequests").add(it) }
    }

    route("POST", "mobile/storage/requests/{id}/confirm") { call ->
        val request = call.db.rows("storageRequests")
            .firstOrNull { it.str("id") == call.param("id") && it.str("organizationId") == call.organizationId }
            ?: throw Failure(404, "Request not found")
        // The claim is noted; only GalveRex receiving the money would change the status.
        request.addProperty("paymentClaimedAt", Instant.now().toString())
        throw Failure(402, "Payment not received yet. The space is added as soon as GalveRex receives it.")
    }
}

/** The running playlist as TvStatusPlaylistDto reads it: its items with absolute media urls. */
private fun StandIn.statusPlaylist(playlist: JsonObject, call: Call) = JsonObject().apply {
    addProperty("id", playlist.str("id"))
    addProperty("name", playlist.str("name"))
    addProperty("defaultDurationSeconds", 10)
    addProperty("loop", true)
    add("transition", JsonObject().apply {
        addProperty("type", playlist.str("transition") ?: "none")
        addProperty("durationSeconds", 0.5)
    })
    add("items", jsonArrayOf(playlist.array("items").strings().mapNotNull { db.find("media", it) }.mapIndexed { i, m ->
        val media = mediaView(m, call)
        JsonObject().apply {
            addProperty("id", "${playlist.str("id")}-$i")
            addProperty("mediaId", m.str("id"))
            addProperty("durationSeconds", media.int("durationSeconds"))
            addProperty("mediaName", m.str("name"))
            addProperty("mediaType", m.str("type"))
            add("mediaUrl", media.get("url"))
            addProperty("animated", false)
        }
    }))
}

/** Is [now] inside the daily window [from, to) ("HH:mm"); a window may run past midnight. */
private fun inWindow(now: LocalTime, from: String?, to: String?): Boolean {
    val start = LocalTime.parse(from ?: return false)
    val end = LocalTime.parse(to ?: return false)
    return if (start <= end) now >= start && now < end else now >= start || now < end
}

/** The next time the server's clock reads [time] ("HH:mm"), as an ISO instant. */
private fun nextAt(now: ZonedDateTime, time: String): String {
    val today = now.with(LocalTime.parse(time))
    return ISO.format(if (today.isAfter(now)) today else today.plusDays(1))
}

/** Off by command (until powerOnAt, when set), else by a power schedule whose window holds now. */
private fun Db.power(device: JsonObject, now: ZonedDateTime): JsonObject {
    val onAt = device.str("powerOnAt")?.let { Instant.parse(it) }
    if (device.bool("powerOff") && (onAt == null || onAt.isAfter(now.toInstant()))) {
        return JsonObject().apply {
            addProperty("off", true)
            addProperty("bySleep", false)
            addProperty("onAt", onAt?.let { ISO.format(it) })
        }
    }
    val schedule = rows("powerSchedules").firstOrNull {
        it.str("deviceId") == device.str("id") && inWindow(now.toLocalTime(), it.str("offTime"), it.str("onTime"))
    }
    return JsonObject().apply {
        addProperty("off", schedule != null)
        addProperty("bySleep", schedule != null)
        addProperty("onAt", schedule?.let { nextAt(now, it.str("onTime")!!) })
    }
}

/** The input on screen: a source schedule's in its window, else the one switched to, else the app. */
private fun Db.source(device: JsonObject, now: ZonedDateTime): JsonObject {
    val schedule = rows("sourceSchedules").firstOrNull {
        it.str("deviceId") == device.str("id") && inWindow(now.toLocalTime(), it.str("startTime"), it.str("endTime"))
    }
    val current = schedule?.str("sourceInputId") ?: device.str("currentSourceInputId") ?: "app"
    val label = device.getAsJsonArray("sourceInputs")?.map { it.asJsonObject }?.firstOrNull { it.str("id") == current }?.str("label")
    return JsonObject().apply {
        addProperty("currentInputId", current)
        addProperty("label", label)
        addProperty("external", current != "app")
        add("scheduled", schedule?.let {
            JsonObject().apply {
                addProperty("inputId", it.str("sourceInputId"))
                addProperty("until", nextAt(now, it.str("endTime")!!))
            }
        })
    }
}

/** Where the running playlist is: it loops item after item, counted from the epoch. */
private fun Db.nowPlaying(device: JsonObject, nowMs: Long): JsonObject? {
    val playlist = find("playlists", device.str("runningPlaylistId")) ?: return null
    val media = playlist.array("items").strings().mapNotNull { find("media", it) }
    if (media.isEmpty()) return null
    val lengths = media.map { (it.int("durationSeconds") ?: 10) * 1000L }
    var offset = nowMs % lengths.sum()
    var index = 0
    while (offset >= lengths[index]) offset -= lengths[index++]
    return JsonObject().apply {
        addProperty("playlistId", playlist.str("id"))
        addProperty("mediaId", media[index].str("id"))
        addProperty("index", index)
        addProperty("startedAt", ISO.format(Instant.ofEpochMilli(nowMs - offset)))
        addProperty("ad", false)
    }
}
