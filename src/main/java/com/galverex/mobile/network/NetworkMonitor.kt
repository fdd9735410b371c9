/*
 * Registers a default-network callback with the system connectivity service and calls the given
 * handler each time a default network becomes available.
 */
package com.galverex.mobile.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Calls [onChange] whenever the device gets a (new) default network. */
object NetworkMonitor {
    @Volatile private var started = false

    fun start(context: Context, onChange: () -> Unit) {
        if (started) return
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        runCatching {
            manager.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = onChange()
                },
            )
            // Set only after registration succeeds, so a missing service or a failed registration
            // lets a later start try again.
            started = true
        }
    }
}
