package com.galverex.mobile.network

/** Where the API client reports a session that the server no longer accepts. */
object AuthSession {
    @Volatile private var onUnauthorized: (() -> Unit)? = null

    fun setOnUnauthorized(handler: () -> Unit) {
        onUnauthorized = handler
    }

    /** Called by [ApiClient] once a 401 could not be cured by a token refresh. */
    fun unauthorized() {
        onUnauthorized?.invoke()
    }
}
