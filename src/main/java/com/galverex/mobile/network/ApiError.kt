package com.galverex.mobile.network

import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * A message for the user: the server's error text, or what went wrong on the way. A cancellation is
 * no error: it is thrown on, so the cancelled call ends without a message.
 */
fun parseApiError(t: Throwable): String {
    if (t is CancellationException) throw t
    if (t is HttpException) {
        val body = runCatching { t.response()?.errorBody()?.string() }.getOrNull()
        val message = runCatching {
            JsonParser.parseString(body ?: "").asJsonObject.get("error")?.takeUnless { it.isJsonNull }?.asString
        }.getOrNull()
        return message?.takeIf { it.isNotBlank() } ?: "Server error (${t.code()})"
    }
    if (t is IOException) return "Check Internet Connection"
    return t.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"
}

@JvmName("parseApiErrorOf")
fun Throwable.parseApiError(): String = parseApiError(this)
