/*
 * Picks an API base URL the app can reach. An https API_BASE_URL is returned at once. Otherwise
 * the last resolved URL, the caller's preferred URL and the build candidates are probed in that
 * order through ApiClient.probeHealth. If none passes, the private /24 subnets of the device's own
 * IPv4 addresses are probed in concurrent batches. The winning URL is stored in lastResolved, and
 * a shared timestamp allows at most one scan per cooldown window.
 */
package com.galverex.mobile.network

import android.os.Build
import android.util.Log
import com.galverex.mobile.BuildConfig
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object ApiUrlResolver {
    private const val TAG = "ApiUrlResolver"

    /**
     * Used when API_BASE_URL has no explicit port or cannot be parsed.
     */
    private const val DEFAULT_PORT = 4000

    /**
     * Largest number of hosts probed at the same time within one scan batch.
     */
    private const val SCAN_CONCURRENCY = 32

    /** Minimum time between two LAN scans. */
    private const val SCAN_COOLDOWN_MS = 15_000L

    /**
     * Set before a scan starts, so a scan that finds nothing still starts the cooldown.
     */
    @Volatile
    private var lastLanScanAtMs: Long = 0L

    /** Last base URL that was resolved; tried first on the next resolve. */
    @Volatile
    private var lastResolved: String? = null

    private fun portFromBuild(): Int =
        runCatching {
            val u = URI(BuildConfig.API_BASE_URL.trim())
            if (u.port > 0) u.port else DEFAULT_PORT
        }.getOrDefault(DEFAULT_PORT)

    /**
     * Returns the configured base URL when it is an `https://` URL, so that candidates and the LAN
     * scan are skipped; otherwise null.
     */
    private fun publicBaseUrl(): String? {
        val raw = BuildConfig.API_BASE_URL.trim()
        if (!raw.startsWith("https://", ignoreCase = true)) return null
        return ApiClient.normalizeBaseUrl(raw)
    }

    /** Ordered, normalized and de-duplicated candidate base URLs. */
    fun candidateBaseUrls(): List<String> {
        val port = portFromBuild()
        val out = mutableListOf<String>()
        if (isEmulator()) {
            out.add("http://10.0.2.2:$port/api/v1/")
        }
        out.addAll(BuildConfig.API_BASE_URL_CANDIDATES.toList())
        out.add(BuildConfig.API_BASE_URL)
        // Normalizing before distinct collapses spellings of the same URL, and the first
        // occurrence keeps its place.
        return out
            .map { ApiClient.normalizeBaseUrl(it) }
            .distinct()
    }

    /**
     * Uses the public base URL when there is one; otherwise walks the candidates and, if none of
     * them passes the health probe, scans the local network.
     */
    suspend fun resolveReachable(
        timeoutSec: Long = 4L,
        /** Tried right after the last resolved URL, before the candidates. */
        preferred: String? = null,
    ): String? {
        // An https URL is returned without a health probe and also becomes lastResolved.
        publicBaseUrl()?.let { pinned ->
            lastResolved = pinned
            return pinned
        }
        // lastResolved can equal the preferred URL or a candidate, so the combined list is
        // normalized and de-duplicated again before probing.
        val toTry =
            listOfNotNull(lastResolved, preferred?.takeIf { it.isNotBlank() }) + candidateBaseUrls()
        for (candidate in toTry.map { ApiClient.normalizeBaseUrl(it) }.distinct()) {
            // A null probe result means the candidate is usable.
            if (ApiClient.probeHealth(candidate, timeoutSec) == null) {
                lastResolved = candidate
                return candidate
            }
        }

        // The scan probes the same port as the configured base URL.
        val port = portFromBuild()
        scanLanForApi(port)?.let { base ->
            Log.i(TAG, "Discovered console at $base")
            lastResolved = base
            return base
        }
        return null
    }

    private suspend fun scanLanForApi(port: Int): String? =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // With a scan at t=0, a call at t=10_000 returns null without scanning, and a call at
            // t=15_000 scans again.
            if (now - lastLanScanAtMs < SCAN_COOLDOWN_MS) {
                Log.d(TAG, "LAN scan skipped (cooldown)")
                return@withContext null
            }
            lastLanScanAtMs = now

            val localIps = localPrivateIpv4s()
            val ourIps = localIps.toSet()
            val subnets = localIps.map { it.substringBeforeLast('.') }.distinct()

            for (prefix in subnets) {
                var host = 1
                while (host <= 254) {
                    // Probe the /24 in batches of at most SCAN_CONCURRENCY hosts.
                    val hosts = mutableListOf<String>()
                    // Host numbers 1 to 254 split into seven batches of 32 and a last batch of 30.
                    // The device's own addresses are left out, so their batch is smaller.
                    while (host <= 254 && hosts.size < SCAN_CONCURRENCY) {
                        val h = host.toString()
                        if ("$prefix.$h" !in ourIps) {
                            hosts.add(h)
                        }
                        host++
                    }
                    // host has already advanced here, so skipping an empty batch cannot loop
                    // forever.
                    if (hosts.isEmpty()) continue
                    val found =
                        coroutineScope {
                            hosts.map { h ->
                                async {
                                    val base = ApiClient.normalizeBaseUrl("http://$prefix.$h:$port/api/v1/")
                                    if (ApiClient.probeHealth(base, 2L) == null) base else null
                                }
                            }.awaitAll().firstOrNull { it != null }
                        }
                    // The first hit ends the scan of all remaining batches and subnets.
                    if (found != null) return@withContext found
                }
            }
            null
        }

    private fun localPrivateIpv4s(): List<String> {
        val out = mutableListOf<String>()
        // If the interfaces cannot be listed, the list is empty and the scan probes nothing.
        val enumeration = runCatching { NetworkInterface.getNetworkInterfaces() }.getOrNull() ?: return out
        while (enumeration.hasMoreElements()) {
            val ni = enumeration.nextElement()
            if (!ni.isUp || ni.isLoopback) continue
            val addrs = ni.inetAddresses
            while (addrs.hasMoreElements()) {
                val a = addrs.nextElement()
                if (a !is Inet4Address || a.isLoopbackAddress) continue
                val host = a.hostAddress ?: continue
                if (isPrivateIpv4(host)) out.add(host)
            }
        }
        return out.distinct()
    }

    private fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val a = parts[0].toIntOrNull() ?: return false
        val b = parts[1].toIntOrNull() ?: return false
        if (a == 10) return true
        if (a == 172 && b in 16..31) return true
        if (a == 192 && b == 168) return true
        return false
    }

    /**
     * This is a heuristic over Build fields, and any single match counts as an emulator.
     */
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.lowercase().contains("emulator") ||
            Build.MODEL.contains("google_sdk", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("Android SDK built for x86", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
}
