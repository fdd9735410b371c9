/*
 * Wraps a partner screen in a Compose scaffold whose top bar shows the user's initials and name, a
 * mission timer label, and a menu for notes, password change and logout. On first composition,
 * three coroutine loops start: one polls the timer every 30 s, one polls the notification list
 * every 15 s, and one bumps a one-second tick. The tick and the latest timer sample together drive
 * a locally extrapolated clock, so the label advances between polls. Menu items only flip local
 * flags, and the notes and password dialogs are drawn after the scaffold whenever their flag is
 * set. The opened note lives in one state object shared with PartnerNotificationsContent, and the
 * list and detail views switch through it.
 */
package com.galverex.mobile.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ChangeOwnPasswordRequest
import com.galverex.mobile.network.PartnerNotificationDto
import com.galverex.mobile.network.PartnerTimerDto
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.prefs.SessionStore
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Formats milliseconds as zero-padded hours, minutes and seconds. Hours do not wrap at 24, so a
 * value of 100 hours or more prints three or more hour digits. For example, 3_725_000 ms becomes
 * 3725 s, which prints as 01:02:05.
 */
private fun formatElapsed(ms: Long): String {
  // Clamping to zero makes a negative extrapolation render as 00:00:00 instead of negative fields.
  val s = (ms / 1000).coerceAtLeast(0)
  val h = s / 3600
  val m = (s % 3600) / 60
  val ss = s % 60
  return "%02d:%02d:%02d".format(h, m, ss)
}

/**
 * Takes the screen body as a slot and draws it under an optional title inside the scaffold. Logout
 * is handed back to the caller through onLogout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartnerChrome(
  user: PartnerUserSnapshot,
  sessionStore: SessionStore,
  onLogout: () -> Unit,
  title: String? = null,
  content: @Composable () -> Unit
) {
  val scope = rememberCoroutineScope()
  // The remember blocks keep one API instance and one set of state objects across recompositions.
  // Because each LaunchedEffect is keyed on Unit, its loop runs until PartnerChrome leaves
  // composition.
  val api = remember { ApiClient.createPartnerApi() }

  val timerData = remember { mutableStateOf<PartnerTimerDto?>(null) }
  val tick = remember { mutableStateOf(0) }

  LaunchedEffect(Unit) {
    while (true) {
      // A failed call or a null payload keeps the previous sample, so the label keeps counting
      // from the last good value.
      runCatching {
        val d = api.timer().data
        if (d != null) timerData.value = d
      }
      delay(30_000)
    }
  }

  LaunchedEffect(Unit) {
    while (true) {
      // The tick value itself is never read. Changing it only invalidates the remember below,
      // which recomputes the clock once a second.
      tick.value = tick.value + 1
      delay(1_000)
    }
  }

  // While running, extrapolate from the server sample time to now
  val elapsedMsDisplay =
    remember(timerData.value, tick.value) {
      // With no sample yet, the display is 0, and the label falls to its idle case.
      val t = timerData.value ?: return@remember 0L
      var base = t.elapsedMs
      if (t.running) {
        // The sample time must be an ISO-8601 instant. If it is missing or unparsable, the current
        // time is used, so nothing is added. For example, elapsedMs 60_000 sampled 5 s ago gives
        // 65_000, which shows as 00:01:05.
        val sampMs = t.sampledAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: System.currentTimeMillis()
        base += System.currentTimeMillis() - sampMs
      }
      base
    }

  val notifications = remember { mutableStateOf<List<PartnerNotificationDto>>(emptyList()) }
  LaunchedEffect(Unit) {
    while (true) {
      runCatching {
        val n = api.notifications().data
        // Notifications are replaced wholesale with each successful poll, and a failed poll keeps
        // the old list.
        if (n != null) notifications.value = n
      }
      delay(15_000)
    }
  }
  // A note counts as unread when readAt is null or blank.
  val unreadCount = notifications.value.count { it.readAt.isNullOrBlank() }

  var menuOpen by remember { mutableStateOf(false) }
  var notesOpen by remember { mutableStateOf(false) }
  val openedNote = remember { mutableStateOf<PartnerNotificationDto?>(null) }
  // This delegates to the same state object passed to PartnerNotificationsContent, so a selection
  // made there switches this dialog to the detail view.
  var selectedNote by openedNote

  var pwOpen by remember { mutableStateOf(false) }
  var curPw by remember { mutableStateOf("") }
  var newPw by remember { mutableStateOf("") }
  var err by remember { mutableStateOf<String?>(null) }

  // Falls back from name to partnerCode to a literal.
  val display = user.name ?: user.partnerCode ?: "Partner"

  Scaffold(topBar = {
    TopAppBar(title = { Text("Mission partner") }, navigationIcon = {
      Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // These are the first two characters, so a one-character display shows only that
        // character.
        Text(display.take(2).uppercase(), modifier = Modifier.padding(end = 6.dp), style = MaterialTheme.typography.labelLarge)
        Text(display, maxLines = 1, style = MaterialTheme.typography.labelLarge)
      }
    }, actions = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          when {
            // A stopped timer with elapsed time shows PAUSE with the raw elapsedMs, since
            // extrapolation applies only while running. A missing sample or zero elapsed time
            // shows the idle text.
            timerData.value?.running == true -> "LIVE " + formatElapsed(elapsedMsDisplay)
            (timerData.value?.elapsedMs ?: 0L) > 0L -> "PAUSE " + formatElapsed(elapsedMsDisplay)
            else -> "PRÊT 00:00:00"
          },
          modifier = Modifier.padding(end = 6.dp),
          maxLines = 1,
          style = MaterialTheme.typography.labelSmall
        )
        Box {
          IconButton(onClick = { menuOpen = true }) {
            Text("NOTIF" + if (unreadCount > 0) " ($unreadCount)" else "", style = MaterialTheme.typography.labelMedium)
          }
          DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text("Messages & notes") }, onClick = {
              notesOpen = true
              selectedNote = null
              menuOpen = false
            })
            DropdownMenuItem(text = { Text("Mot de passe") }, onClick = {
              pwOpen = true
              menuOpen = false
            })
            DropdownMenuItem(text = { Text("Déconnexion") }, onClick = {
              menuOpen = false
              onLogout()
            })
          }
        }
      }
    })
  }) { inner ->
    Column(modifier = Modifier.padding(inner)) {
      // The title is drawn only when given, above the caller's content.
      if (title != null) Text(title, style = MaterialTheme.typography.titleMedium)
      content()
    }
  }

  if (notesOpen) {
    // Both close paths clear the selection, so the next opening starts on the list.
    AlertDialog(onDismissRequest = { notesOpen = false; selectedNote = null }, confirmButton = {
      TextButton(onClick = { notesOpen = false; selectedNote = null }) { Text("Fermer") }
    }, title = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (selectedNote != null) {
          // The back arrow returns to the list without closing the dialog.
          IconButton(onClick = { selectedNote = null }) { Text("←") }
        }
        Text(selectedNote?.title ?: "Notifications")
      }
    }, text = {
      // The list's rows are PartnerNotificationsContent's: a tap opens the note here and marks it read.
      if (selectedNote == null) Box(Modifier.heightIn(max = 420.dp)) { PartnerNotificationsContent(scope, api, openedNote, notifications)() }
      else LazyColumn(Modifier.heightIn(max = 420.dp)) {
        if (selectedNote != null) {
          item {
            // The header line holds the uppercased type and the creation time, and the body
            // follows on the next line. Trimming removes surrounding blank space when both header
            // fields are empty.
            Text(
              selectedNote?.let { "${it.type.orEmpty().uppercase()} · ${it.createdAt.orEmpty()}\n${it.body}".trim() } ?: "",
              style = MaterialTheme.typography.bodySmall
            )
          }
        }
      }
    })
  }

  if (pwOpen) {
    // Cancel and outside dismiss only hide the dialog. The typed fields and any error persist into
    // the next opening.
    AlertDialog(
      onDismissRequest = { pwOpen = false },
      confirmButton = {
        Button(onClick = {
          scope.launch {
            // The error is cleared first, so a stale message does not linger while the request is
            // in flight.
            err = null
            runCatching {
              val r = api.changeOwnPassword(ChangeOwnPasswordRequest(curPw, newPw))
              // A non-ok response leaves the dialog open with both fields as typed, and shows its error.
              if (r.ok) {
                pwOpen = false
                curPw = ""
                newPw = ""
              } else err = r.error ?: "Erreur"
            }.onFailure { err = it.message ?: "Erreur" }
          }
        }) { Text("Valider") }
      },
      dismissButton = { TextButton(onClick = { pwOpen = false }) { Text("Annuler") } },
      title = { Text("Changer le mot de passe") }
    , text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This error is set either from the response's error field or from the exception's
        // message, with the literal "Erreur" as a fallback for both.
        if (err != null) Text(err ?: "", color = MaterialTheme.colorScheme.error)
        OutlinedTextField(value = curPw, onValueChange = { curPw = it }, label = { Text("Actuel") }, modifier = Modifier.fillMaxWidth())
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(value = newPw, onValueChange = { newPw = it }, label = { Text("Nouveau (min 8)") }, modifier = Modifier.fillMaxWidth())
      } })
  }
}
