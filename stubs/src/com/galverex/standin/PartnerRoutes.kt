/*
 * Part of the STAND-IN for the GalveRex server (see StandIn.kt): the partner routes that the partner
 * screens call (timer, notifications, own password, the district's working partners, HR), for users
 * that carry a partnerId.
 */
package com.galverex.standin

import com.google.gson.JsonObject
import java.time.Instant

/** The partner record of the signed-in user; 403 for a user who is no partner. */
fun Call.partner(): JsonObject =
    user.str("partnerId")?.let { db.find("partners", it) } ?: throw Failure(403, "Not a partner account")

fun StandIn.partnerRoutes() {
    route("GET", "partner/timer") { call ->
        call.partner().getAsJsonObject("timer").deepCopy().apply { addProperty("sampledAt", Instant.now().toString()) }
    }

    route("GET", "partner/notifications") { call ->
        val id = call.partner().str("id")
        call.db.rows("partnerNotifications").filter { it.str("partnerId") == id }.sortedByDescending { it.str("createdAt") }
    }

    route("PUT", "partner/notifications/{id}/read") { call ->
        val note = call.db.require("partnerNotifications", call.param("id"))
        if (note.str("partnerId") != call.partner().str("id")) throw Failure(404, "Not found")
        if (note.str("readAt") == null) note.addProperty("readAt", Instant.now().toString())
        mapOf("message" to "Read")
    }

    route("POST", "partner/me/password") { call ->
        call.partner()
        if (call.user.str("password") != call.json.str("currentPassword")) throw Failure(400, "Current password is wrong")
        val next = call.field("newPassword")
        if (next.length < 8) throw Failure(400, "The new password needs at least 8 characters")
        call.user.addProperty("password", next)
        mapOf("message" to "Password changed")
    }

    // The working partners of the caller's district.
    route("GET", "partner/dashboard") { call -> call.districtPartners().map { dashboardRow(it) } }

    route("GET", "partner/dashboard/{id}") { call ->
        val p = call.districtPartners().firstOrNull { it.str("id") == call.param("id") } ?: throw Failure(404, "Partner not found")
        val month = "%04d-%02d".format(call.query["year"]?.toInt() ?: 0, call.query["month"]?.toInt() ?: 0)
        JsonObject().apply {
            listOf("id", "name", "partnerCode", "designation").forEach { addProperty(it, p.str(it)) }
            add("dailyHours", jsonArrayOf(p.array("dailyHours").filter { it.asJsonObject.str("date")!!.startsWith(month) }))
            add("monthlyRatings", p.array("monthlyRatings"))
        }
    }

    route("GET", "hr/partners") { call -> call.partner(); call.db.rows("partners").map { hrView(it) } }

    route("POST", "hr/partners") { call ->
        call.partner()
        val p = JsonObject().apply {
            addProperty("id", call.db.newId("p"))
            addProperty("partnerCode", "GXP-%03d".format(call.db.rows("partners").size + 1))
            addProperty("name", call.field("name"))
            addProperty("designation", call.field("designation"))
            listOf("partnerType", "state", "district", "mobile1", "email", "shift").forEach { addProperty(it, call.json.str(it)) }
            addProperty("active", true)
            addProperty("hourlyRate", 100)
        }
        call.db.table("partners").add(p)
        hrView(p)
    }

    // A note for each active partner aimed at: all, or those of the given state and district.
    route("POST", "hr/notifications") { call ->
        call.partner()
        val title = call.field("title")
        val body = call.field("body")
        val all = call.json.get("all")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        val state = call.json.str("state")
        val district = call.json.str("district")?.takeUnless { it.equals("all", true) }
        val targets = call.db.rows("partners").filter {
            it.bool("active") && (all || ((state == null || it.str("state").equals(state, true)) &&
                (district == null || it.str("district").equals(district, true))))
        }
        targets.forEach { p ->
            call.db.table("partnerNotifications").add(JsonObject().apply {
                addProperty("id", call.db.newId("pn"))
                addProperty("partnerId", p.str("id"))
                addProperty("type", "hr")
                addProperty("title", title)
                addProperty("body", body)
                addProperty("createdAt", Instant.now().toString())
            })
        }
        mapOf("count" to targets.size)
    }

    // The month's salary of each active partner: the hours tracked that month at the partner's rate.
    route("POST", "hr/salaries/calculate") { call ->
        call.partner()
        val year = call.json.int("year") ?: throw Failure(400, "year is required")
        val month = call.json.int("month") ?: throw Failure(400, "month is required")
        val prefix = "%04d-%02d".format(year, month)
        val salaries = call.db.table("salaries")
        salaries.removeAll { it.asJsonObject.str("month") == prefix && !it.asJsonObject.bool("approved") }
        val active = call.db.rows("partners").filter { it.bool("active") }
        active.forEach { p ->
            val hours = p.array("dailyHours").map { it.asJsonObject }.filter { it.str("date")!!.startsWith(prefix) }
                .sumOf { it.get("hours").asDouble }
            salaries.add(JsonObject().apply {
                addProperty("id", call.db.newId("sal"))
                addProperty("partnerId", p.str("id"))
                addProperty("partnerName", p.str("name"))
                addProperty("partnerCode", p.str("partnerCode"))
                addProperty("month", prefix)
                addProperty("amount", hours * (p.int("hourlyRate") ?: 0))
                addProperty("approved", false)
                addProperty("paid", false)
            })
        }
        mapOf("year" to year, "month" to month, "calculated" to active.size)
    }
}

private fun Call.districtPartners(): List<JsonObject> {
    val me = partner()
    return db.rows("partners").filter { it.str("district") == me.str("district") && it.str("id") != me.str("id") }
}

private fun dashboardRow(p: JsonObject) = JsonObject().apply {
    listOf("id", "name", "partnerCode", "designation", "district", "state").forEach { addProperty(it, p.str(it)) }
    addProperty("online", p.bool("online"))
    addProperty("rating", p.array("monthlyRatings").lastOrNull()?.asJsonObject?.get("score")?.asDouble)
    addProperty("payrollActive", p.bool("active"))
}

private fun hrView(p: JsonObject) = JsonObject().apply {
    listOf("id", "partnerCode", "name", "designation", "state", "district", "mobile1", "email").forEach { addProperty(it, p.str(it)) }
    addProperty("active", p.bool("active"))
}
