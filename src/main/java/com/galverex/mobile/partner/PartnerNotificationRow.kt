/*
 * Renders one notification, picked by index from a list, as a clickable row. Clicking stores that
 * item in the shared opened-note state. If the item has no readAt, the click also launches a
 * coroutine that asks the API to mark it read. The coroutine then replaces the shared
 * notifications list with a copy whose matching entry has readAt set to the current time. Unread
 * rows show a bold title and a small dot in the theme's error color.
 */
package com.galverex.mobile.partner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galverex.mobile.network.PartnerApi
import com.galverex.mobile.network.PartnerNotificationDto

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PartnerNotificationRow(
    private val items: List<PartnerNotificationDto>,
    private val coroutineScope: CoroutineScope,
    private val partnerApi: PartnerApi,
    private val openedNote: MutableState<PartnerNotificationDto?>,
    private val notifications: MutableState<List<PartnerNotificationDto>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val dto = items[index]
        // A null, empty or whitespace-only readAt counts as unread; any other text counts as read.
        val isRead = !dto.readAt.isNullOrBlank()
        val onClick = {
            openedNote.value = dto

            // Mark as read server-side - best-effort.
            if (dto.readAt.isNullOrBlank()) {
                coroutineScope.launch {
                    // runCatching swallows any exception, so the local update below still runs
                    // when the request fails.
                    runCatching { partnerApi.markNotificationRead(dto.id) }
                    // Mark as read locally
                    val newNotes = notifications.value.map { n ->
                        if (n.id == dto.id) n.copy(readAt = Instant.now().toString()) else n
                    }
                    // A new list is assigned rather than mutated so that readers of this state see
                    // the change; every entry sharing dto.id gets the new timestamp.
                    notifications.value = newNotes
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The weight lets the text column take whatever width the unread dot leaves.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = dto.title,
                    fontWeight = if (isRead) FontWeight.Normal else FontWeight.Bold
                )
                Text(
                    text = dto.body,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The dot follows the readAt captured when this row was composed, not the updated
            // shared list.
            if (!isRead) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.error)
                )
            }
        }
    }
}
