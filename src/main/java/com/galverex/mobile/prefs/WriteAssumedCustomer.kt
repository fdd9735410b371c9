/*
 * Writes the access token, an optional refresh token and the customer, serialized with the store's
 * Gson, into a MutablePreferences.
 */
package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.galverex.mobile.network.AssumedCustomerDto

/** Écrit la session espace client + payload [assumedCustomerKey]. */
internal fun MutablePreferences.writeAssumedCustomer(
    store: SessionStore,
    customerAccessToken: String,
    customerRefreshToken: String?,
    customer: AssumedCustomerDto,
) {
    set(store.tokenKey, customerAccessToken)
    // A null or blank refresh token skips this write, so any refresh token already stored stays in
    // place.
    if (!customerRefreshToken.isNullOrBlank()) {
        set(store.refreshTokenKey, customerRefreshToken)
    }
    set(store.assumedCustomerKey, store.gson.toJson(customer))
}
