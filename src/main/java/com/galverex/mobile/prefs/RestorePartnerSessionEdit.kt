/*
 * Builds an edit that clears the assumed customer and both partner tokens, then writes access and
 * refresh to the main token keys only when non-blank, so " " keeps the old value.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun SessionStore.restorePartnerSessionEdit(
    access: String?, refresh: String?
): suspend (MutablePreferences) -> Unit = { p ->
    p.remove(assumedCustomerKey)
    p.remove(partnerAccessTokenKey)
    p.remove(partnerRefreshTokenKey)
    if (!access.isNullOrBlank()) p[tokenKey] = access
    if (!refresh.isNullOrBlank()) p[refreshTokenKey] = refresh
}
