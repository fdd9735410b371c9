package com.galverex.mobile.network

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners that the console (the API server) must be reached again, e.g. after the
 * network changed. Each listener re-resolves the endpoint and refreshes what it shows.
 */
object ConsoleConnection {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun requestReconnect() {
        listeners.forEach { it() }
    }
}
