// Part of the STAND-IN for the GalveRex server (see StandIn.kt): one request to it.
package com.galverex.standin

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** One request to the stand-in: its path parameters, query, body and the signed-in user. */
class Call(val route: Route, val exchange: HttpExchange, val params: Map<String, String>) {
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    val json: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject() else StandIn.parse(String(bytes)).asJsonObject
    }

    val query: Map<String, String> by lazy {
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }

    val db: Db get() = StandIn.db

    fun param(name: String): String = params.getValue(name)

    /** A required text field of the JSON body; a blank one is refused with 400. */
    fun field(name: String): String =
        json.str(name)?.takeIf { it.isNotBlank() } ?: throw Failure(400, "$name is required")

    /** The user of the bearer token; 401 without a valid one. */
    val user: JsonObject by lazy {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val id = db.accessTokens[token] ?: throw Failure(401, "Session expired")
        db.require("users", id)
    }

    /** The signed-in customer's organization id; partners and staff without one get 403. */
    val organizationId: String
        get() = user.str("organizationId") ?: throw Failure(403, "Not a customer account")

    /** Multipart form parts by name: (file name or null, bytes). */
    val parts: Map<String, Pair<String?, ByteArray>> by lazy {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray()
        val out = mutableMapOf<String, Pair<String?, ByteArray>>()
        var start = indexOf(bytes, boundary, 0)
        while (start >= 0) {
            val headerStart = start + boundary.size + 2
            val headerEnd = indexOf(bytes, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd < 0) break
            val next = indexOf(bytes, boundary, headerEnd)
            if (next < 0) break
            val headers = String(bytes.copyOfRange(headerStart, headerEnd))
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) out[name] = fileName to bytes.copyOfRange(headerEnd + 4, next - 2)
            start = next
        }
        out
    }

    fun partText(name: String): String? = parts[name]?.second?.let { String(it) }

    private fun indexOf(data: ByteArray, what: ByteArray, from: Int): Int {
        if (what.isEmpty()) return -1
        outer@ for (i in from..data.size - what.size) {
            for (j in what.indices) if (data[i + j] != what[j]) continue@outer
            return i
        }
        return -1
    }
}
