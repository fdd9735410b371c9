package com.galverex.mobile.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

/**
 * App-level real-internet state. [hasInternet] is *validated* reachability — capabilities
 * `NET_CAPABILITY_INTERNET` + `NET_CAPABILITY_VALIDATED` — not just network presence.
 * `internet` is a Compose-observable Boolean updated on the main thread; `hasInternet`
 * is a non-blocking snapshot readable from any thread.
 */
object Connectivity {

    private val internetState = mutableStateOf(true) // optimistic until [start] runs

    /** Observable reachability for use in Compose. */
    val internet: Boolean get() = internetState.value

    /**
     * Compose state is written only through this handler, so network callbacks on other threads
     * never touch it directly.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var started = false

    /** Non-blocking snapshot of the latest reachability. */
    @Volatile var hasInternet: Boolean = true
        private set

    private fun setInternet(value: Boolean) {
        internetState.value = value
    }

    fun start(context: Context) {
        // Set only after registration succeeds, so a failed registration lets a later call retry.
        if (started) return
        val manager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                // Without the service, both values stay at their optimistic true.
                as? ConnectivityManager ?: return
        // Seeds the state before any callback arrives.
        update(check(manager))
        runCatching {
            manager.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = update(check(manager))
                    override fun onLost(network: Network) = update(check(manager))
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                        update(
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        )
                },
            )
            started = true
        }
    }

    private fun check(cm: ConnectivityManager): Boolean {
        // No active network or no capabilities counts as offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The snapshot changes at once, while the Compose value changes only when the posted task
     * runs, so the two can briefly differ.
     */
    private fun update(value: Boolean) {
        hasInternet = value
        main.post { setInternet(value) }
    }
}
