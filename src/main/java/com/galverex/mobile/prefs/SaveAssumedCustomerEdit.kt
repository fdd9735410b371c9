package com.galverex.mobile.prefs

import androidx.datastore.preferences.core.MutablePreferences

import com.galverex.mobile.network.AssumedCustomerDto

/** Baut die Preferences-Mutation für den übernommenen Kunden; bei null wird er entfernt. */
fun SessionStore.saveAssumedCustomerEdit(
    customer: AssumedCustomerDto?
): suspend (MutablePreferences) -> Unit = { p ->
    if (customer == null) p.remove(assumedCustomerKey)
    else p[assumedCustomerKey] = gson.toJson(customer)
}
