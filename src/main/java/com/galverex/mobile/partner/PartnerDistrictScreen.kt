/*
 * Shows a searchable partner list and, for a tapped row, a dialog with that partner's figures for
 * the current month. One effect loads the list once; tapping a row sets selected, which restarts a
 * second effect that fetches the detail. The search text filters the loaded list on every
 * recomposition, and an error from either request is shown above the list.
 */
package com.galverex.mobile.partner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.PartnerDashboardDetailDto
import com.galverex.mobile.network.PartnerDashboardRowDto
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import java.util.Calendar

@Composable
fun PartnerDistrictScreen(user: PartnerUserSnapshot, sessionStore: SessionStore, onLogout: () -> Unit) {
    // Remembered so recompositions reuse one API instance.
    val api = remember { ApiClient.createPartnerApi() }
    var search by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var partners by remember { mutableStateOf(listOf<PartnerDashboardRowDto>()) }
    var selected by remember { mutableStateOf<PartnerDashboardRowDto?>(null) }
    var detail by remember { mutableStateOf<PartnerDashboardDetailDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list loads once when the screen enters composition; a null data field
    // becomes an empty list.
    LaunchedEffect(Unit) {
        loading = true
        try {
            partners = api.dashboard().data ?: emptyList()
        } catch (e: Exception) {
            error = e.parseApiError()
        } finally {
            // Runs on failure too, so a failed request still replaces the spinner with the list
            // area.
            loading = false
        }
    }

    // Restarts whenever selected changes; a null selection, as after closing the dialog, ends it
    // at once.
    LaunchedEffect(selected) {
        val p = selected ?: return@LaunchedEffect
        // Cleared first so the dialog shows a spinner, not the previous partner's figures, while
        // loading.
        detail = null
        val cal = Calendar.getInstance()
        try {
            // Calendar.MONTH counts from zero, so March reads 2 and is sent as 3.
            detail = api.dashboardDetail(p.id, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1).data
        } catch (e: Exception) {
            error = e.parseApiError()
        }
    }

    // A blank query keeps every row; otherwise a row stays if its name or partner code contains
    // the query ignoring case, so "ab" matches "Abbey", and null fields never match.
    val filtered = partners.filter {
        search.isBlank() ||
            (it.name?.contains(search, true) == true) ||
            (it.partnerCode?.contains(search, true) == true)
    }

    PartnerChrome(user, sessionStore, onLogout, "Working partners") {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
            )
            error?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            if (loading) {
                CircularProgressIndicator(Modifier.padding(16.dp))
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Compose requires these ids to be unique within the list.
                    items(filtered, key = { it.id }) { row ->
                        Text(
                            row.name ?: row.partnerCode ?: "Partner",
                            modifier = Modifier.fillMaxWidth().clickable { selected = row }.padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }

    val row = selected
    if (row != null) {
        AlertDialog(
            onDismissRequest = { selected = null; detail = null },
            confirmButton = { TextButton(onClick = { selected = null; detail = null }) { Text("Close") } },
            title = { Text(row.name ?: row.partnerCode ?: "Partner") },
            text = {
                detail?.let { d ->
                    Column(horizontalAlignment = Alignment.Start) {
                        // Counts entries in dailyHours rather than adding up hours.
                        Text("Hours this month: ${d.dailyHours.size} days tracked")
                        // Last six ratings, or all when fewer; a missing month or score prints a
                        // dash.
                        d.monthlyRatings.takeLast(6).forEach { m ->
                            Text("${m.month ?: "—"}: ${m.score ?: "—"}/10")
                        }
                    }
                } ?: CircularProgressIndicator()
            },
        )
    }
}
