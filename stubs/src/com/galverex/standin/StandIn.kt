/*
 * STAND-IN for the GalveRex server. The real server commands the signage displays and is not
 * rebuilt here: this is a small HTTP server on 127.0.0.1:4000 that answers only the routes the app
 * calls, in the app's ApiEnvelope shape ({"ok":…,"data":…,"error":…}). Its state lives in memory,
 * seeded from stubs/data/seed*.json; what the app changes through it (a rename, a new playlist, a
 * sent message…) changes that state, so the next read shows it. Billing is not rebuilt either:
 * payment requests stay unpaid.
 */
package com.galverex.standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandIn {
    const val PORT = 4000
    const val PREFIX = "/api/v1/"
    val gson: Gson = GsonBuilder().serializeNulls().create()

    private var server: HttpServer? = null
    private val routes = mutableListOf<Route>()

    /** The in-memory state; [reset] puts the seed back. */
    lateinit var db: Db
        private set

    init {
        coreRoutes()
        playlistReadRoutes()
        playlistRoutes()
        displaysRoutes()
        homeRoutes()
        controlsRoutes()
        groupRoutes()
        partnerRoutes()
    }

    /** Starts the server once per JVM (idempotent) on a fresh copy of the seed. */
    @Synchronized
    fun start(port: Int = PORT): StandIn {
        if (server == null) {
            reset()
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
                createContext("/") { handle(it) }
                start()
            }
        }
        return this
    }

    /** Stops the server, as if it were down; the next [start] brings it back. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        db = Db.load()
    }

    fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            val call = routes.firstNotNullOfOrNull { it.match(exchange, path) }
                ?: throw Failure(404, "No route for ${exchange.requestMethod} $path")
            when (val result = synchronized(this) { call.route.handler(call) }) {
                is Reply -> result
                else -> Reply(200, gson.toJson(envelope(true, result, null)).toByteArray(), "application/json")
            }
        } catch (f: Failure) {
            Reply(f.status, gson.toJson(envelope(false, null, f.message)).toByteArray(), "application/json")
        } catch (t: Throwable) {
            Reply(500, gson.toJson(envelope(false, null, t.toString())).toByteArray(), "application/json")
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun envelope(ok: Boolean, data: Any?, error: String?) = JsonObject().apply {
        addProperty("ok", ok)
        add("data", if (data is JsonElement) data else gson.toJsonTree(data))
        if (error != null) addProperty("error", error)
    }

    /** The seed files: stubs/data/seed*.json on the test class path. */
    fun seedFiles(): List<File> {
        val seed = File(StandIn::class.java.getResource("/stubs/seed.json")!!.toURI())
        return seed.parentFile.listFiles { f -> f.name.startsWith("seed") && f.name.endsWith(".json") }!!.sortedBy { it.name }
    }

    fun mediaFile(name: String): File? =
        File(seedFiles().first().parentFile, "media/$name").takeIf { it.isFile && !name.contains("..") }

    fun parse(text: String): JsonElement = JsonParser.parseString(text)
}

class Failure(val status: Int, message: String) : RuntimeException(message)

class Reply(val status: Int, val body: ByteArray, val contentType: String)

class Route(val method: String, pattern: String, val handler: (Call) -> Any?) {
    private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val regex = Regex(StandIn.PREFIX + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?")

    fun match(exchange: HttpExchange, path: String): Call? {
        if (exchange.requestMethod != method) return null
        val m = regex.matchEntire(path) ?: return null
        val params = names.zip(m.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }).toMap()
        return Call(this, exchange, params)
    }
}
