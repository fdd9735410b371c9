/*
 * Shows a partner's notifications in Compose from two shared mutable states. A set opened note
 * replaces everything with its body; otherwise the list or an empty-list message appears. The
 * scope, API and both states are passed on to each row.
 */
package com.galverex.mobile.partner

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galverex.mobile.network.PartnerApi
import com.galverex.mobile.network.PartnerNotificationDto

import kotlinx.coroutines.CoroutineScope

internal class PartnerNotificationsContent(
    private val scope: CoroutineScope,
    private val partnerApi: PartnerApi,
    private val openedNote: MutableState<PartnerNotificationDto?>,
    private val notifications: MutableState<List<PartnerNotificationDto>>,
) {
    @Composable
    operator fun invoke() {
        when {
            // An opened note wins even when the list is empty.
            openedNote.value != null -> Text(openedNote.value!!.body)
            notifications.value.isEmpty() -> Text("No notifications")
            else -> {
                LazyColumn {
                    // Keying by id keeps each row's state tied to its note as the list changes.
                    items(notifications.value, key = { it.id }) { note ->
                        PartnerNotificationItem(note, scope, partnerApi, openedNote, notifications)
                    }
                }
            }
        }
    }
}
