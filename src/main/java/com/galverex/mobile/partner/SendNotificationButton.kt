package com.galverex.mobile.partner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.SendPartnerNotificationRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SendNotificationButton(
    scope: CoroutineScope,
    api: com.galverex.mobile.network.PartnerApi,
    notifySending: MutableState<Boolean>,
    notifyAll: MutableState<Boolean>,
    notifyTitle: MutableState<String>,
    notifyBody: MutableState<String>,
    notifyState: MutableState<String>,
    notifyDistrict: MutableState<String>,
    notifyOpen: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Setting the flag before launching disables the button on the next recomposition, so a quick
    // second tap cannot start a duplicate send.
    androidx.compose.material3.Button(
        onClick = {
            notifySending.value = true
            scope.launch {
                sendNotification(api, notifyAll, notifyTitle, notifyBody, notifyState, notifyDistrict, notifyOpen, error, notifySending)
            }
        },
        enabled = !notifySending.value
    ) { Text(if (notifySending.value) "Sending…" else "Send") }
}

/**
 * Sends the HR notification to every partner, or to those of the typed state and district. On
 * success the dialog closes and the error line tells how many partners it reached; on failure it
 * stays open with its text kept, and the error appears on the main screen.
 */
suspend fun sendNotification(
    api: com.galverex.mobile.network.PartnerApi,
    notifyAll: MutableState<Boolean>,
    notifyTitle: MutableState<String>,
    notifyBody: MutableState<String>,
    notifyState: MutableState<String>,
    notifyDistrict: MutableState<String>,
    notifyOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    notifySending: MutableState<Boolean>
) {
    error.value = null
    try {
        // A blank state goes out as null and a blank district as "all". The state and district
        // are sent even when All is selected, because the hidden fields keep what was typed.
        val sent = api.hrSendNotification(
            SendPartnerNotificationRequest(
                title = notifyTitle.value.trim(),
                body = notifyBody.value.trim(),
                all = notifyAll.value,
                state = notifyState.value.trim().ifEmpty { null },
                district = notifyDistrict.value.trim().ifEmpty { "all" },
            ),
        ).data
        notifyOpen.value = false
        error.value = "Sent to ${sent.count} partner(s)"
    } catch (e: Exception) {
        error.value = e.parseApiError()
    } finally {
        notifySending.value = false
    }
}
