package com.galverex.mobile.partner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    error: MutableState<String>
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
