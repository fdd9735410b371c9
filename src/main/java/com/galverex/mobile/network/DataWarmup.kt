package com.galverex.mobile.network

import android.content.Context

/**
 * Fetches the lists the screens read, so that [OfflineCache] holds a fresh copy of each before a
 * screen asks for it (and serves it while the server can't be reached). A part that fails is
 * skipped; the others still run.
 */
object DataWarmup {
    const val DEVICES = "devices"
    /** Each display's playlists. */
    const val PLAYLISTS = "playlists"
    const val SHARED_PLAYLISTS = "sharedPlaylists"
    const val GROUPS = "groups"
    const val SCHEDULES = "schedules"
    const val NOTIFICATIONS = "notifications"
    const val STORAGE = "storage"
    const val SUBSCRIPTION = "subscription"
    const val ORGANIZATION = "organization"
    const val PROFILE = "profile"

    val ALL_PARTS: Set<String> = setOf(
        DEVICES, PLAYLISTS, SHARED_PLAYLISTS, GROUPS, SCHEDULES, NOTIFICATIONS, STORAGE, SUBSCRIPTION,
        ORGANIZATION, PROFILE,
    )

    /** Runs the given [parts] one after the other through the app's [ApiClient]. */
    suspend fun runForApp(@Suppress("UNUSED_PARAMETER") context: Context, parts: Set<String>) {
        val api = ApiClient.create()
        suspend fun part(name: String, fetch: suspend () -> Unit) {
            if (name in parts) runCatching { fetch() }
        }
        // The display list is also what the per-display playlists are read from.
        val devices = if (DEVICES in parts || PLAYLISTS in parts) runCatching { api.devices().data }.getOrNull().orEmpty()
        else emptyList()
        part(PLAYLISTS) { devices.forEach { runCatching { api.listPlaylists(it.id) } } }
        part(SHARED_PLAYLISTS) { api.listSharedPlaylists() }
        part(GROUPS) { api.listGroups() }
        part(SCHEDULES) { api.listSpecialSchedules() }
        part(NOTIFICATIONS) { api.listNotifications() }
        part(STORAGE) { api.storage() }
        part(SUBSCRIPTION) { api.mobileSubscription() }
        part(ORGANIZATION) { api.organization() }
        part(PROFILE) { api.mobileProfile() }
    }
}
