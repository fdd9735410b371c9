/*
 * Shows the customer's notifications in an AlertDialog that switches between a list and a single
 * opened notification. The list is fetched in a LaunchedEffect keyed on a reload counter. Tapping
 * an unread row opens it at once and, in a coroutine, marks it read on the server. A success bumps
 * the counter, so the list and unread count are fetched again. Errors from either call land in one
 * error text above the list, and times go through whenLabel.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.NotificationDto
import com.galverex.mobile.network.NotificationListDto
import com.galverex.mobile.network.parseApiError
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** "3 Mar 2026, 14:05" in the phone's zone; an unreadable time is shown as it came. */
private fun whenLabel(iso: String): String =
    runCatching {
        // Instant.parse takes an ISO-8601 instant ending in Z or an offset; anything else throws
        // and the raw string is returned. Month names are English whatever the phone's language.
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
    }.getOrDefault(iso)

/** The customer's notifications, newest first; opening an unread one marks it read. */
@Composable
fun NotificationsPopup(onDismiss: () -> Unit) {
    // Remembered, so recomposition reuses one client.
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    // Null until the first fetch answers; it drives the spinner.
    var list by remember { mutableStateOf<NotificationListDto?>(null) }
    // A non-null value shows that notification's body instead of the list.
    var opened by remember { mutableStateOf<NotificationDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the LaunchedEffect below and refetches.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // A null data payload becomes a default NotificationListDto, so list is no longer null and
        // the spinner stops.
        runCatching { api.listNotifications().data }
            .onSuccess { list = it ?: NotificationListDto() }
            .onFailure { error = it.parseApiError() }
    }

    // The title follows the opened notification, falling back to Notifications for the list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(opened?.title ?: "Notifications") },
        text = {
            val note = opened
            if (note != null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(note.body.orEmpty())
                    note.createdAt?.let { Text(whenLabel(it), style = MaterialTheme.typography.bodySmall) }
                    // Clearing opened goes back to the list without refetching.
                    TextButton(onClick = { opened = null }) { Text("All notifications") }
                }
            } else Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val data = list
                when {
                    // The spinner shows only while nothing has loaded and no error is set, so a
                    // failed first fetch leaves just the error text.
                    data == null -> if (error == null) CircularProgressIndicator()
                    data.items.isEmpty() -> Text("No notifications yet.")
                    else -> {
                        // The unread count is the server's figure, not counted from items here.
                        Text("${data.unreadCount} unread", style = MaterialTheme.typography.labelMedium)
                        data.items.forEach { n ->
                            val unread = n.readAt.isNullOrBlank()
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // opened is set before the server call, so the detail shows at
                                    // once. Only unread rows, whose readAt is null or blank, call
                                    // markNotificationRead. Its success bumps reload, so the dot
                                    // and counts refresh.
                                    opened = n
                                    if (unread) scope.launch {
                                        runCatching { api.markNotificationRead(n.id) }
                                            .onSuccess { reload++ }
                                            .onFailure { error = it.parseApiError() }
                                    }
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The dot marks an unread notification.
                                Box(Modifier.padding(end = 8.dp).size(8.dp).background(if (unread) Neon.cyan else Neon.outline, CircleShape))
                                Column {
                                    // Unread titles are bold, matching the cyan dot beside them.
                                    Text(n.title, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
                                    n.createdAt?.let { Text(whenLabel(it), style = MaterialTheme.typography.bodySmall) }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
