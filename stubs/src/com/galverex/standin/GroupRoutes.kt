/*
 * Part of the STAND-IN for the GalveRex server (see StandIn.kt): groups of displays, a playlist sent
 * to every display of a group, and the special schedules.
 */
package com.galverex.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

fun StandIn.groupRoutes() {
    route("GET", "mobile/groups") { call -> call.db.orgRows("groups", call).map { groupSummary(it) } }

    route("POST", "mobile/groups") { call ->
        val group = JsonObject().apply {
            addProperty("id", call.db.newId("g"))
            addProperty("organizationId", call.organizationId)
        }
        call.db.table("groups").add(group.fill(call))
        groupSummary(group)
    }

    route("GET", "mobile/groups/{id}") { call -> groupDetail(call.db.orgRow("groups", call)) }
    route("PUT", "mobile/groups/{id}") { call -> groupDetail(call.db.orgRow("groups", call).fill(call)) }
    route("DELETE", "mobile/groups/{id}") { call ->
        call.db.remove("groups", call.db.orgRow("groups", call).str("id")!!)
        mapOf("message" to "Group deleted")
    }

    route("GET", "mobile/groups/{id}/playlists") { call ->
        groupPlaylists(call.db.orgRow("groups", call)).map { mapOf("id" to it.str("id"), "name" to it.str("name")) }
    }

    // The playlist becomes the running one of every display of the group.
    route("POST", "mobile/groups/{id}/send") { call ->
        val group = call.db.orgRow("groups", call)
        val playlistId = call.field("playlistId")
        if (groupPlaylists(group).none { it.str("id") == playlistId }) throw Failure(404, "Playlist not found")
        val devices = group.array("deviceIds").strings().mapNotNull { call.db.find("devices", it) }
        devices.forEach { it.addProperty("runningPlaylistId", playlistId) }
        mapOf("sent" to devices.size)
    }

    route("GET", "mobile/schedules") { call -> call.db.orgRows("schedules", call).map { scheduleView(it) } }

    route("POST", "mobile/schedules") { call ->
        val schedule = JsonObject().apply {
            addProperty("id", call.db.newId("ss"))
            addProperty("organizationId", call.organizationId)
            addProperty("isActive", true)
        }
        schedule.fillSchedule(call)
        call.db.table("schedules").add(schedule)
        scheduleView(schedule)
    }

    route("PUT", "mobile/schedules/{id}") { call -> scheduleView(call.db.orgRow("schedules", call).fillSchedule(call)) }
    route("DELETE", "mobile/schedules/{id}") { call ->
        call.db.remove("schedules", call.db.orgRow("schedules", call).str("id")!!)
        mapOf("message" to "Schedule deleted")
    }
}

private fun Db.orgRows(name: String, call: Call) = rows(name).filter { it.str("organizationId") == call.organizationId }

private fun Db.orgRow(name: String, call: Call) =
    orgRows(name, call).firstOrNull { it.str("id") == call.param("id") } ?: throw Failure(404, "Not found")

/** Name and displays from the body; every display must be one of the organization's. */
private fun JsonObject.fill(call: Call): JsonObject {
    val ids = call.json.array("deviceIds").strings()
    ids.forEach { call.db.orgDevice(call, it) }
    addProperty("name", call.field("name").trim())
    add("deviceIds", JsonArray().apply { ids.distinct().forEach { add(it) } })
    return this
}

private fun groupSummary(group: JsonObject) = mapOf(
    "id" to group.str("id"), "name" to group.str("name"), "deviceCount" to group.array("deviceIds").size(),
)

private fun StandIn.groupDetail(group: JsonObject) = mapOf(
    "id" to group.str("id"), "name" to group.str("name"),
    "devices" to group.array("deviceIds").strings().mapNotNull { db.find("devices", it) }.map { deviceView(it) },
)

/** What a group can play: the organization's shared playlists and those of its displays. */
private fun StandIn.groupPlaylists(group: JsonObject): List<JsonObject> {
    val ids = group.array("deviceIds").strings()
    return db.rows("playlists").filter {
        it.str("organizationId") == group.str("organizationId") && (it.str("deviceId") == null || it.str("deviceId") in ids)
    }
}

/** A schedule needs a name and a playlist the display (or, without one, every display) can play. */
private fun JsonObject.fillSchedule(call: Call): JsonObject {
    val deviceId = call.json.str("deviceId")?.also { call.db.orgDevice(call, it) }
    val playlistId = call.field("playlistId")
    call.db.rows("playlists").firstOrNull {
        it.str("id") == playlistId && it.str("organizationId") == call.organizationId &&
            (it.str("deviceId") == null || it.str("deviceId") == deviceId)
    } ?: throw Failure(404, "Playlist not found")
    addProperty("name", call.field("name").trim())
    addProperty("deviceId", deviceId)
    addProperty("playlistId", playlistId)
    add("timeWindows", call.json.array("timeWindows"))
    addProperty("fullDay", call.json.bool("fullDay"))
    add("daysOfWeek", call.json.array("daysOfWeek"))
    addProperty("startDate", call.json.str("startDate"))
    addProperty("endDate", call.json.str("endDate"))
    addProperty("updatedAt", Instant.now().toString())
    return this
}

private fun StandIn.scheduleView(schedule: JsonObject) = schedule.deepCopy().apply {
    remove("organizationId")
    val device = db.find("devices", schedule.str("deviceId"))
    addProperty("deviceName", device?.str("name"))
    addProperty("spaceName", device?.str("spaceName"))
    addProperty("playlistName", db.find("playlists", schedule.str("playlistId"))?.str("name"))
}
