package com.galverex.mobile.partner

import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.CreateWorkingPartnerRequest
import com.galverex.mobile.network.HrPartnerDto
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the create form's current values as one request; on success it closes the dialog and
 * starts a list reload, and on failure it stores the parsed message in error and leaves the dialog
 * open.
 */
suspend fun createHrPartner(
    api: com.galverex.mobile.network.PartnerApi,
    createName: MutableState<String>,
    createDesignation: MutableState<String>,
    createMobile: MutableState<String>,
    createEmail: MutableState<String>,
    createState: MutableState<String>,
    createDistrict: MutableState<String>,
    createOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    partners: MutableState<List<HrPartnerDto>>
) {
    try {
        // The field values are sent untrimmed and unchecked, so blank strings go out as they are.
        api.hrCreatePartner(
            CreateWorkingPartnerRequest(
                name = createName.value,
                designation = createDesignation.value,
                state = createState.value,
                district = createDistrict.value,
                mobile1 = createMobile.value,
                email = createEmail.value
            )
        )
        createOpen.value = false
        // The reload runs in its own launched coroutine, so this function returns before the new
        // list arrives.
        reloadPartners(scope, api, loading, error, partners)
    } catch (e: Exception) {
        error.value = e.parseApiError()
    }
}

/**
 * Reloads the HR list in [scope]. It clears any old error before fetching, and a null data field is
 * treated as an empty list. The finally block ends loading even when the request fails.
 */
fun reloadPartners(
    scope: CoroutineScope,
    api: com.galverex.mobile.network.PartnerApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    partners: MutableState<List<HrPartnerDto>>
) {
    // Cancelling scope cancels the fetch, and the finally block still resets loading.
    scope.launch {
        loading.value = true
        error.value = null
        try {
            // On failure, partners keeps its previous list.
            partners.value = api.hrPartners().data ?: emptyList()
        } catch (e: Exception) {
            error.value = e.parseApiError()
        } finally {
            loading.value = false
        }
    }
}
