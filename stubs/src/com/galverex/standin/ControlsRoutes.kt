/*
 * Part of the STAND-IN server (see StandIn.kt): the display controls (instant messages, corner
 * widgets, power off, power schedules), notifications, the subscription overview, the organization
 * and the customer password reset. Messages, widgets and power state are written as the
 * display-screen route reads them: tables screenMessages, screenWidgets, powerSchedules and the
 * device fields powerOff / powerOnAt / screenOn.
 */
package com.galverex.standin

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant

private val CORNERS = setOf("top-left", "top-right", "bottom-left", "bottom-right")
private val HH_MM = Regex("([01]\\d|2[0-3]):[0-5]\\d")

fun StandIn.controlsRoutes() {
    route("POST", "mobile/screen/messages") { call ->
        val text = call.field("text").trim()
        val devices = call.json.array("deviceIds").strings().map { call.db.orgDevice(call, it) }
        if (devices.isEmpty()) throw Failure(400, "Pick at least one display")
        val style = call.json.str("style") ?: "ticker"
        if (style !in setOf("ticker", "fullscreen")) throw Failure(400, "Unknown message style")
        val minutes = call.json.int("durationMinutes") ?: 0
        if (minutes <= 0) throw Failure(400, "durationMinutes must be positive")
        for (device in devices) {
            call.db.table("screenMessages").add(JsonObject().apply {
                addProperty("id", call.db.newId("msg"))
                addProperty("deviceId", device.str("id"))
                addProperty("text", text)
                addProperty("style", style)
                addProperty("emergency", call.json.bool("emergency"))
                addProperty("textColor", call.json.str("textColor"))
                addProperty("backgroundColor", call.json.str("backgroundColor"))
                addProperty("endsAtMs", System.currentTimeMillis() + minutes * 60_000L)
            })
        }
        mapOf("sent" to devices.size)
    }

    route("GET", "mobile/tvs/{id}/widgets") { call ->
        call.db.orgDevice(call)
        call.db.rows("screenWidgets").filter { it.str("deviceId") == call.param("id") }
    }

    route("POST", "mobile/tvs/{id}/widgets") { call ->
        call.db.orgDevice(call)
        val kind = call.field("kind")
        val position = call.field("position")
        if (kind !in setOf("clock", "picture")) throw Failure(400, "Unknown widget kind")
        if (position !in CORNERS) throw Failure(400, "Unknown widget position")
        val url = call.json.str("imageUrl")
        if (kind == "picture" && url?.startsWith("http") != true) throw Failure(400, "The picture URL must start with http")
        val row = JsonObject().apply {
            addProperty("id", call.db.newId("w"))
            addProperty("deviceId", call.param("id"))
            addProperty("kind", kind)
            addProperty("position", position)
            addProperty("heightRatio", 0.1)
            addProperty("opacity", 100)
            if (kind == "clock") add("clock", call.json.getAsJsonObject("clock")?.deepCopy() ?: JsonObject())
            else add("image", JsonObject().apply { addProperty("url", url) })
        }
        call.db.table("screenWidgets").add(row)
        row
    }

    route("DELETE", "mobile/tvs/{id}/widgets/{widgetId}") { call ->
        call.db.orgDevice(call)
        val widget = call.db.rows("screenWidgets").firstOrNull {
            it.str("id") == call.param("widgetId") && it.str("deviceId") == call.param("id")
        } ?: throw Failure(404, "Widget not found")
        call.db.table("screenWidgets").remove(widget)
        mapOf("message" to "Widget removed")
    }

    route("POST", "mobile/tvs/{id}/power-off") { call ->
        val device = call.db.orgDevice(call)
        if (!device.bool("activated") || !device.bool("online")) {
            throw Failure(409, "This display is offline. Power off works only while it is online.")
        }
        device.addProperty("powerOff", true)
        device.addProperty("screenOn", false)
        device.add("powerOnAt", JsonNull.INSTANCE)
        mapOf("screenOn" to false)
    }

    route("GET", "mobile/tvs/{id}/power-schedule") { call ->
        call.db.orgDevice(call)
        call.db.rows("powerSchedules").firstOrNull { it.str("deviceId") == call.param("id") }
    }

    route("PUT", "mobile/tvs/{id}/power-schedule") { call ->
        call.db.orgDevice(call)
        val off = call.field("offTime")
        val on = call.field("onTime")
        if (!HH_MM.matches(off) || !HH_MM.matches(on)) throw Failure(400, "Times are written as HH:mm, e.g. 22:30")
        call.db.rows("powerSchedules").filter { it.str("deviceId") == call.param("id") }.forEach { call.db.table("powerSchedules").remove(it) }
        val row = JsonObject().apply {
            addProperty("deviceId", call.param("id"))
            addProperty("offTime", off)
            addProperty("onTime", on)
        }
        call.db.table("powerSchedules").add(row)
        row
    }

    route("GET", "mobile/notifications") { call ->
        val items = call.db.rows("notifications").filter { it.str("organizationId") == call.organizationId }
            .sortedByDescending { it.str("createdAt") }
        mapOf("items" to items, "unreadCount" to items.count { it.str("readAt") == null })
    }

    route("PUT", "mobile/notifications/{id}/read") { call ->
        val note = call.db.rows("notifications").firstOrNull {
            it.str("id") == call.param("id") && it.str("organizationId") == call.organizationId
        } ?: throw Failure(404, "Notification not found")
        if (note.str("readAt") == null) note.addProperty("readAt", Instant.now().toString())
        mapOf("message" to "Marked as read")
    }

    route("GET", "mobile/organization") { call -> call.db.require("organizations", call.organizationId) }

    route("GET", "mobile/subscription") { call ->
        mapOf(
            "plans" to call.db.rows("subscriptionPlans"),
            "devices" to call.db.orgDevices(call.organizationId).map { deviceView(it) },
        )
    }

    // Staff and partners (no organization of their own) may reset any customer's password, a
    // customer only its own organization's.
    route("POST", "mobile/admin/reset-password") { call ->
        val own = call.user.str("organizationId")
        val orgId = call.field("organizationId")
        call.db.require("organizations", orgId)
        if (own != null && own != orgId) throw Failure(403, "Not your organization")
        val userId = call.json.str("userId")
        val target = call.db.rows("users").firstOrNull {
            it.str("organizationId") == orgId && (userId == null || it.str("id") == userId)
        } ?: throw Failure(404, "User not found")
        target.addProperty("password", call.field("newPassword"))
        mapOf("message" to "Password set")
    }
}
