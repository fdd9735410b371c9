// Part of the STAND-IN for the GalveRex server (see StandIn.kt): health, sign-in, displays, media, playlist reads.
package com.galverex.standin

import com.google.gson.JsonObject
import java.time.Instant

/** Health, sign-in and session, the organization's displays, offline media and app updates. */
fun StandIn.coreRoutes() {
    route("GET", "health") { mapOf("status" to "ok") }

    route("POST", "auth/login") { call ->
        val email = call.field("email")
        val user = call.db.rows("users").firstOrNull {
            it.str("email").equals(email, ignoreCase = true) && it.str("password") == call.json.str("password")
        } ?: throw Failure(401, "Invalid email or password")
        val (access, refresh) = call.db.issueTokens(user)
        mapOf("accessToken" to access, "refreshToken" to refresh, "user" to userView(user))
    }

    route("POST", "auth/refresh") { call ->
        val id = call.db.refreshTokens[call.json.str("refreshToken")] ?: throw Failure(401, "Refresh token expired")
        val (access, _) = call.db.issueTokens(call.db.require("users", id))
        mapOf("accessToken" to access)
    }

    route("POST", "auth/change-password") { call -> changePassword(call) }
    route("PUT", "mobile/password") { call -> changePassword(call) }

    route("POST", "auth/forgot-password") { call ->
        call.db.table("passwordResets").add(call.field("email"))
        mapOf("message" to "If the address is known, a reset link is on its way.")
    }

    route("GET", "mobile/devices") { call -> call.db.orgDevices(call.organizationId).map { deviceView(it) } }

    route("PUT", "mobile/tvs/{id}") { call ->
        val device = call.db.orgDevice(call)
        call.json.str("name")?.let { name ->
            if (name.isBlank()) throw Failure(400, "Name cannot be empty")
            device.addProperty("name", name.trim())
        }
        call.json.str("orientation")?.let { device.addProperty("orientation", it) }
        deviceView(device)
    }

    route("GET", "mobile/media/offline") { call ->
        val items = call.db.rows("media").filter { it.str("organizationId") == call.organizationId }.map { m ->
            mapOf(
                "id" to m.str("id"), "type" to m.str("type"), "mimeType" to m.str("mimeType"),
                "fileSize" to (mediaBytes(m.str("file")!!)?.size ?: 0), "version" to m.str("version"),
                "url" to "media/files/" + m.str("file"),
            )
        }
        mapOf("items" to items, "totalBytes" to items.sumOf { it["fileSize"] as Int })
    }

    route("GET", "media/files/{name}") { call ->
        val bytes = mediaBytes(call.param("name")) ?: throw Failure(404, "No such file")
        Reply(200, bytes, if (call.param("name").endsWith(".png")) "image/png" else "application/octet-stream")
    }

    route("GET", "app-updates/monitor") { call -> call.db.obj("appUpdate") }
}

fun StandIn.mediaBytes(name: String): ByteArray? = db.uploads[name] ?: mediaFile(name)?.readBytes()

private fun changePassword(call: Call): Any {
    val user = call.user
    if (user.str("password") != call.json.str("currentPassword")) throw Failure(400, "Current password is wrong")
    val next = call.field("newPassword")
    if (next.length < 6) throw Failure(400, "The new password needs at least 6 characters")
    user.addProperty("password", next)
    user.addProperty("mustChangePassword", false)
    return mapOf("message" to "Password changed")
}

fun userView(user: JsonObject) = JsonObject().apply {
    user.entrySet().filter { it.key != "password" }.forEach { (k, v) -> add(k, v) }
}

fun Db.orgDevices(organizationId: String) = rows("devices").filter { it.str("organizationId") == organizationId }

/** The display of the path's {id}, when it belongs to the caller's organization. */
fun Db.orgDevice(call: Call, id: String = call.param("id")): JsonObject =
    orgDevices(call.organizationId).firstOrNull { it.str("id") == id } ?: throw Failure(404, "Display not found")

/** A display as DeviceDto reads it: an online display has just sent its heartbeat. */
fun StandIn.deviceView(device: JsonObject) = device.deepCopy().apply {
    val online = device.bool("online") && device.bool("activated")
    addProperty("isOnline", online)
    addProperty("status", if (!device.bool("activated")) "pending" else if (online) "online" else "offline")
    if (online) addProperty("lastHeartbeatAt", Instant.now().toString())
    addProperty("runningPlaylistName", db.find("playlists", device.str("runningPlaylistId"))?.str("name"))
    addProperty("organizationName", db.find("organizations", device.str("organizationId"))?.str("name") ?: "")
}

/** The playlists the app reads: a display's, the shared ones, and one with its items. */
fun StandIn.playlistReadRoutes() {
    route("GET", "mobile/tvs/{id}/playlists") { call ->
        call.db.orgDevice(call)
        call.db.rows("playlists").filter { it.str("deviceId") == call.param("id") }.map { playlistView(it) }
    }
    route("GET", "mobile/tvs/{id}/playlists/{playlistId}") { call ->
        call.db.orgDevice(call)
        playlistView(call.db.devicePlaylist(call), call)
    }
    route("GET", "mobile/playlists") { call ->
        call.db.rows("playlists").filter { it.str("organizationId") == call.organizationId && it.str("deviceId") == null }
            .map { playlistView(it) }
    }
    route("GET", "mobile/playlists/{playlistId}") { call -> playlistView(call.db.sharedPlaylist(call), call) }
}

fun Db.devicePlaylist(call: Call): JsonObject =
    rows("playlists").firstOrNull { it.str("id") == call.param("playlistId") && it.str("deviceId") == call.param("id") }
        ?: throw Failure(404, "Playlist not found")

fun Db.sharedPlaylist(call: Call): JsonObject =
    rows("playlists").firstOrNull {
        it.str("id") == call.param("playlistId") && it.str("deviceId") == null && it.str("organizationId") == call.organizationId
    } ?: throw Failure(404, "Playlist not found")

/** A playlist as PlaylistSummaryDto reads it or, given the call, as PlaylistDetailDto with its items. */
fun StandIn.playlistView(playlist: JsonObject, call: Call? = null): JsonObject {
    val media = playlist.array("items").strings().mapNotNull { db.find("media", it) }
    return JsonObject().apply {
        listOf("id", "name", "deviceId", "transition").forEach { addProperty(it, playlist.str(it)) }
        addProperty("itemCount", media.size)
        addProperty("totalDurationSeconds", media.sumOf { it.int("durationSeconds") ?: 10 })
        if (call != null) add("items", jsonArrayOf(media.map { mediaView(it, call) }))
    }
}

/** A media item as MediaDto reads it, with an absolute url on this server. */
fun mediaView(media: JsonObject, call: Call) = JsonObject().apply {
    listOf("id", "name", "type", "mimeType").forEach { addProperty(it, media.str(it)) }
    addProperty("durationSeconds", media.int("durationSeconds") ?: 10)
    addProperty("url", "http://${call.exchange.requestHeaders.getFirst("Host")}${StandIn.PREFIX}media/files/${media.str("file")}")
}
