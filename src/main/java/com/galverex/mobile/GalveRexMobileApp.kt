/*
 * At startup, installs a crash recorder, then initializes the media and offline caches and starts
 * connectivity and network monitoring, whose callback requests a console reconnect.
 */
package com.galverex.mobile

import android.app.Application
import com.galverex.mobile.media.MediaCache
import com.galverex.mobile.network.Connectivity
import com.galverex.mobile.network.ConsoleConnection
import com.galverex.mobile.network.NetworkMonitor
import com.galverex.mobile.network.OfflineCache
import java.io.File
import java.time.Instant

class GalveRexMobileApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first so crashes during the later setup calls are also recorded.
        recordCrashes()
        MediaCache.init(this)
        OfflineCache.init(this)
        Connectivity.start(this)
        NetworkMonitor.start(this) { ConsoleConnection.requestReconnect() }
    }

    /** Persist the stack trace of the last crash to a file. The previously
     *  installed handler still runs afterwards. */
    private fun recordCrashes() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // writeText overwrites, keeping only the latest crash; runCatching ensures a
                // failed write still reaches the chained handler.
                File(filesDir, "last-crash.txt").writeText(
                    "${Instant.now()} on ${thread.name}\n" +
                        throwable.stackTraceToString()
                )
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
