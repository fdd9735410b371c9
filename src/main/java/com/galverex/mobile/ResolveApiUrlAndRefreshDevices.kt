/*
 * Re-resolves a reachable API base URL, preferring the stored one, then refreshes the device list.
 */
package com.galverex.mobile

import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.prefs.SessionStore

suspend fun onConsoleEvent(
    sessionStore: SessionStore,
    vm: MobileViewModel,
) {
    val stored = sessionStore.loadApiBaseUrl()
    // The leading parameter of resolveReachable keeps its default value.
    val resolved = ApiUrlResolver.resolveReachable(preferred = stored)
    // A null result keeps the stored URL; devices refresh regardless.
    if (resolved != null) {
        sessionStore.saveApiBaseUrl(resolved)
    }
    vm.refreshDevices()
}
