/*
 * Part of the STAND-IN for the GalveRex server (see StandIn.kt): claiming a display by its code,
 * activating it, and switching its source input now or by a daily schedule.
 */
package com.galverex.standin

import com.google.gson.JsonObject

private val HH_MM = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/** Claim, activation and source-input routes of the displays. */
fun StandIn.displaysRoutes() {
    // Each seeded code in "claimCodes" adds its display, not activated yet, to the caller's
    // organization once.
    route("POST", "mobile/devices/claim") { call ->
        val code = call.field("code").trim()
        val claim = call.db.rows("claimCodes").firstOrNull { it.str("code").equals(code, ignoreCase = true) }
            ?: throw Failure(404, "No display shows this code")
        call.db.table("claimCodes").remove(claim)
        val device = claim.getAsJsonObject("device").deepCopy().apply {
            addProperty("id", call.db.newId("d"))
            addProperty("organizationId", call.organizationId)
            addProperty("activated", false)
            addProperty("online", false)
        }
        call.db.table("devices").add(device)
        deviceView(device)
    }

    route("POST", "mobile/tvs/{id}/activate") { call ->
        val device = call.db.orgDevice(call)
        device.addProperty("activated", true)
        device.addProperty("online", true)
        device.addProperty("subscriptionStatus", "active")
        device.addProperty("subscriptionStatusLabel", "Active")
        deviceView(device)
    }

    route("POST", "mobile/tvs/{id}/source-input") { call ->
        val device = call.db.orgDevice(call)
        val input = sourceInputOf(device, call)
        device.addProperty("currentSourceInputId", input)
        mapOf("currentSourceInputId" to input)
    }

    route("GET", "mobile/tvs/{id}/source-schedule") { call ->
        call.db.orgDevice(call)
        call.db.rows("sourceSchedules").filter { it.str("deviceId") == call.param("id") }
    }

    route("POST", "mobile/tvs/{id}/source-schedule") { call ->
        val device = call.db.orgDevice(call)
        val input = sourceInputOf(device, call)
        val start = call.field("startTime")
        val end = call.field("endTime")
        if (!HH_MM.matches(start) || !HH_MM.matches(end)) throw Failure(400, "Times must be HH:mm")
        val row = JsonObject().apply {
            addProperty("id", call.db.newId("ss"))
            addProperty("deviceId", device.str("id"))
            addProperty("sourceInputId", input)
            addProperty("startTime", start)
            addProperty("endTime", end)
        }
        call.db.table("sourceSchedules").add(row)
        row
    }
}

/** The body's sourceInputId, when it names one of the display's inputs. */
private fun sourceInputOf(device: JsonObject, call: Call): String {
    val input = call.field("sourceInputId")
    if (device.array("sourceInputs").none { it.asJsonObject.str("id") == input }) throw Failure(400, "Unknown source input")
    return input
}
