package com.galverex.mobile.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * On-disk, 30-day store for successful JSON GET responses. A saved copy is served back
 * when the network call fails with an I/O error or the server answers with a 5xx status.
 */
object OfflineCache {

    private const val TAG = "OfflineCache"
    /**
     * 30 days is 2,592,000,000 ms, past Int range, hence the Long literal.
     */
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * 2 MiB, 2,097,152 bytes; larger bodies are passed through but not saved.
     */
    private const val MAX_BODY = 2L * 1024 * 1024
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Never cached, never served. */
    private val SKIP = listOf("/auth/", "/health", "/app-updates/")

    @Volatile private var dir: File? = null

    /** True after a cacheable GET failed with an I/O error, false once one gets a response.
     *  See [answered]. */
    var noAnswer by mutableStateOf(false)
        private set

    private val main = Handler(Looper.getMainLooper())

    /** Main-thread write to [noAnswer]. Called only from the interceptor. */
    private fun answered(online: Boolean) {
        main.post { noAnswer = !online }
    }

    /** Creates the cache directory and deletes entries older than [MAX_AGE_MS]. */
    fun init(context: Context) {
        val d = File(context.filesDir, "api-cache").apply { mkdirs() }
        dir = d
        val expired = System.currentTimeMillis() - MAX_AGE_MS
        // listFiles returns null if the directory can't be read; stale .tmp files expire here too.
        d.listFiles()?.forEach { if (it.lastModified() < expired) it.delete() }
    }

    /** Deletes every saved response. */
    fun clear() {
        dir?.listFiles()?.forEach { it.delete() }
    }

    /** Saves successful GET responses and serves them back when the network or server fails. */
    fun interceptor(token: () -> String?) = Interceptor { chain ->
        val request = chain.request()
        // Until init sets dir, every request bypasses the cache.
        if (request.method != "GET" ||
            SKIP.any { request.url.encodedPath.contains(it) } ||
            dir == null
        ) {
            return@Interceptor chain.proceed(request)
        }

        // Computed before the call so save and read use the same token scope.
        val key = keyFor(request, token())
        val response = try {
            chain.proceed(request)
        } catch (io: IOException) {
            answered(false)
            // With no saved copy, the original I/O error reaches the caller.
            return@Interceptor read(key, request) ?: throw io
        }

        answered(true)
        if (response.isSuccessful) {
            save(key, response)
        } else if (response.code >= 500) {
            // Graceful degrade: an outage must not blank a screen the user has seen.
            read(key, request)?.let {
                // Closing the 5xx response releases its connection before the copy replaces it.
                response.close()
                return@Interceptor it
            }
        }
        response
    }

    private fun save(key: String, response: Response) {
        val storeDir = dir ?: return
        // Only JSON is saved, because read always labels its copy as JSON.
        val type = response.body?.contentType()?.toString() ?: ""
        if (!type.contains("json")) return
        try {
            // Peeking one byte past the limit reveals oversize bodies and leaves the original body
            // unread for the caller.
            val bytes = response.peekBody(MAX_BODY + 1).bytes()
            if (bytes.size > MAX_BODY) return
            // Write to a temp file and rename, so a partial write never leaves a torn entry.
            val tmp = File(storeDir, "$key.tmp").apply { writeBytes(bytes) }
            // renameTo can fail when the target exists; delete it and retry once.
            if (!tmp.renameTo(File(storeDir, key))) {
                File(storeDir, key).delete()
                tmp.renameTo(File(storeDir, key))
            }
        } catch (t: Throwable) {
            // A failed cache write must never break the response.
            Log.w(TAG, "could not save ${response.request.url.encodedPath}: ${t.message}")
        }
    }

    /** A response built locally from the snapshot, so calls see an ordinary 200. */
    private fun read(key: String, request: Request): Response? {
        val storeDir = dir ?: return null
        val file = File(storeDir, key).takeIf { it.isFile } ?: return null
        val bytes = try { file.readBytes() } catch (t: Throwable) { return null }
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK (saved copy)")
            .header("Content-Type", JSON.toString())
            .header("X-GalveRex-Saved-Copy", file.lastModified().toString())
            .body(bytes.toResponseBody(JSON))
            .build()
    }

    /** Snapshots are scoped per user and organization, so one account's copies never answer
     *  another. The scope is read from the token's claims without verifying it. */
    private fun keyFor(request: Request, token: String?): String {
        // Example: /api/v1/items?page=2 keys on /items?page=2, so each query gets its own entry.
        val path = request.url.encodedPath.substringAfter("/api/v1") +
            (request.url.encodedQuery?.let { "?$it" } ?: "")
        val input = "${scopeOf(token)}|$path"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Any missing segment or parse failure yields "anonymous"; absent claims become empty strings.
     */
    private fun scopeOf(token: String?): String = runCatching {
        val claims = token?.split('.')?.getOrNull(1)?.let { segment ->
            String(Base64.decode(segment, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        } ?: return@runCatching "anonymous"
        val obj = JsonParser.parseString(claims).asJsonObject
        fun claim(name: String) = obj.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""
        "${claim("sub")}/${claim("assumedOrganizationId")}/${claim("organizationId")}"
    }.getOrDefault("anonymous")
}
