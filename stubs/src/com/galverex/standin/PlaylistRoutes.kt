// Part of the stand-in for the GalveRex server (see StandIn.kt): the playlist writes.
package com.galverex.standin

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.URLConnection

/**
 * Create, rename, delete, items, media upload and removal of a display's playlists and of the
 * shared ones (same routes without the display); transition and send for a display's playlists.
 */
fun StandIn.playlistRoutes() {
    for (base in listOf("mobile/tvs/{id}/playlists", "mobile/playlists")) {
        route("POST", base) { call ->
            val deviceId = call.params["id"]?.also { call.db.orgDevice(call) }
            val playlist = JsonObject().apply {
                addProperty("id", call.db.newId(if (deviceId == null) "sp" else "pl"))
                addProperty("organizationId", call.organizationId)
                addProperty("deviceId", deviceId)
                addProperty("name", call.field("name").trim())
                add("items", jsonArrayOf(emptyList()))
                addProperty("transition", "none")
            }
            call.db.table("playlists").add(playlist)
            playlistView(playlist)
        }
        route("PUT", "$base/{playlistId}") { call ->
            call.db.playlistOf(call).apply { addProperty("name", call.field("name").trim()) }.let { playlistView(it) }
        }
        route("DELETE", "$base/{playlistId}") { call ->
            call.db.table("playlists").remove(call.db.playlistOf(call))
            mapOf("message" to "Playlist deleted")
        }
        route("PUT", "$base/{playlistId}/items") { call ->
            val playlist = call.db.playlistOf(call)
            val ids = call.json.getAsJsonArray("mediaIds")?.strings() ?: throw Failure(400, "mediaIds is required")
            ids.forEach { id ->
                call.db.find("media", id)?.takeIf { it.str("organizationId") == call.organizationId }
                    ?: throw Failure(400, "Unknown media $id")
            }
            playlist.add("items", jsonArrayOf(ids.map { JsonPrimitive(it) }))
            playlistView(playlist)
        }
        route("POST", "$base/{playlistId}/media/upload") { call ->
            val playlist = call.db.playlistOf(call)
            val (original, bytes) = call.parts["file"] ?: throw Failure(400, "file is required")
            val type = call.partText("type") ?: "image"
            val file = call.db.newId("upload") + "." + (original ?: "").substringAfterLast('.', "bin")
            call.db.uploads[file] = bytes
            val media = JsonObject().apply {
                addProperty("id", call.db.newId("m"))
                addProperty("organizationId", call.organizationId)
                addProperty("name", call.partText("name") ?: original ?: file)
                addProperty("type", type)
                addProperty("mimeType", URLConnection.guessContentTypeFromName(file) ?: "$type/*")
                addProperty("file", file)
                addProperty("version", "1")
                addProperty("durationSeconds", 10)
            }
            call.db.table("media").add(media)
            playlist.array("items").add(media.str("id"))
            mediaView(media, call)
        }
    }
    route("DELETE", "mobile/tvs/{id}/playlists/{playlistId}/media/{mediaId}") { call ->
        val items = call.db.playlistOf(call).array("items")
        if (!items.remove(JsonPrimitive(call.param("mediaId")))) throw Failure(404, "Media not in this playlist")
        mapOf("message" to "Media removed")
    }
    route("PUT", "mobile/tvs/{id}/playlists/{playlistId}/transition") { call ->
        call.db.playlistOf(call).addProperty("transition", call.field("transition"))
        mapOf("transition" to call.field("transition"))
    }
    // Sending makes the playlist the display's running one, which the home's preview reads.
    route("POST", "mobile/tvs/{id}/playlists/{playlistId}/send") { call ->
        val playlist = call.db.playlistOf(call)
        call.db.orgDevice(call).addProperty("runningPlaylistId", playlist.str("id"))
        mapOf("deviceId" to call.param("id"), "playlistId" to playlist.str("id"))
    }
}

/** The path's playlist: the display's one when the path names a display, else a shared one. */
private fun Db.playlistOf(call: Call): JsonObject =
    if ("id" in call.params) devicePlaylist(call.also { orgDevice(it) }) else sharedPlaylist(call)
