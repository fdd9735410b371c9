// Part of the STAND-IN for the GalveRex server (see StandIn.kt): its in-memory state.
package com.galverex.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import java.util.UUID

/** The stand-in's state: the merged seed files as JSON, plus the tokens it handed out. */
class Db(val root: JsonObject) {
    /** access token -> user id */
    val accessTokens = mutableMapOf<String, String>()
    /** refresh token -> user id */
    val refreshTokens = mutableMapOf<String, String>()
    /** Uploaded files by name, served like the seeded media files. */
    val uploads = mutableMapOf<String, ByteArray>()
    private var counter = 0

    /** A top-level array of the seed, created empty when no seed has it. */
    fun table(name: String): JsonArray = root.getAsJsonArray(name) ?: JsonArray().also { root.add(name, it) }

    fun rows(name: String): List<JsonObject> = table(name).map { it.asJsonObject }

    fun find(name: String, id: String?): JsonObject? = rows(name).firstOrNull { it.str("id") == id }

    fun require(name: String, id: String?): JsonObject = find(name, id) ?: throw Failure(404, "Not found")

    fun remove(name: String, id: String): Boolean = table(name).remove(find(name, id))

    /** A top-level object of the seed, created empty when no seed has it. */
    fun obj(name: String): JsonObject = root.getAsJsonObject(name) ?: JsonObject().also { root.add(name, it) }

    fun newId(prefix: String) = "$prefix-${++counter}-${UUID.randomUUID().toString().take(8)}"

    /** A JWT-shaped access token whose claims name the user and organization (not signed). */
    fun issueTokens(user: JsonObject): Pair<String, String> {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val claims = JsonObject().apply {
            addProperty("sub", user.str("id"))
            addProperty("organizationId", user.str("organizationId"))
            addProperty("jti", UUID.randomUUID().toString())
        }
        val access = enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString(claims.toString().toByteArray()) + ".standin"
        val refresh = "refresh-" + UUID.randomUUID()
        accessTokens[access] = user.str("id")!!
        refreshTokens[refresh] = user.str("id")!!
        return access to refresh
    }

    companion object {
        fun load(): Db {
            val root = JsonObject()
            for (file in StandIn.seedFiles()) {
                StandIn.parse(file.readText()).asJsonObject.entrySet().forEach { (k, v) -> root.add(k, v.deepCopy()) }
            }
            return Db(root)
        }
    }
}

fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.bool(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
fun JsonObject.int(name: String): Int? = get(name)?.takeUnless { it.isJsonNull }?.asInt
fun JsonObject.array(name: String): JsonArray = getAsJsonArray(name) ?: JsonArray().also { add(name, it) }
fun JsonArray.strings(): List<String> = map { it.asString }
fun jsonArrayOf(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
