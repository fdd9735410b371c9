package com.galverex.mobile.network

/**
 * Every answer of the server: ok, the payload in data, and on failure an error message. A failed
 * call answers with a non-2xx status, so callers that get an envelope back read data directly.
 */
data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T,
    val error: String? = null,
)
