/*
 * Shows an HR screen that loads a partner list, filters it with a search box, and offers a Sync
 * action plus dialogs to notify partners and to add a partner. Every piece of state is a
 * remembered MutableState created at the top of PartnerHrScreen. Several holders are passed as
 * objects to reloadPartners, SendNotificationButton and createHrPartner, so those helpers read and
 * write the same loading, error, list and form state that this screen shows. The first load runs
 * once from LaunchedEffect, and Sync reloads after a successful calculation.
 */
package com.galverex.mobile.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.HrPartnerDto
import com.galverex.mobile.network.PartnerDesignations
import com.galverex.mobile.network.PartnerUserSnapshot
import com.galverex.mobile.network.parseApiError
import com.galverex.mobile.prefs.SessionStore
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun PartnerHrScreen(
    user: PartnerUserSnapshot,
    sessionStore: SessionStore,
    onLogout: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Wrapped in remember so the client is built once per entry into composition, not on every
    // recomposition.
    val api = remember { ApiClient.createPartnerApi() }
    // Keeping the MutableState object lets it be handed to the helpers, while the delegated var
    // below gives this function plain reads and writes of the same value.
    val partnersState = remember { mutableStateOf<List<HrPartnerDto>>(emptyList()) }
    var partners by partnersState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Search has no separate holder because only this function reads or writes it.
    var search by remember { mutableStateOf("") }
    val showNotifyState = remember { mutableStateOf(false) }
    var showNotify by showNotifyState
    val showCreateState = remember { mutableStateOf(false) }
    var showCreate by showCreateState

    // Dialog fields live at screen level rather than inside the dialog, so text entered earlier is
    // still there when the dialog reopens, unless a helper resets it.
    val notifyTitleState = remember { mutableStateOf("") }
    var notifyTitle by notifyTitleState
    val notifyBodyState = remember { mutableStateOf("") }
    var notifyBody by notifyBodyState
    // True selects the All chip. The district starts as "all" for the specific case.
    val targetAllState = remember { mutableStateOf(true) }
    var targetAll by targetAllState
    val targetStateState = remember { mutableStateOf("") }
    var targetState by targetStateState
    val targetDistrictState = remember { mutableStateOf("all") }
    var targetDistrict by targetDistrictState
    // No delegated var is needed because only SendNotificationButton touches this flag.
    val sendingState = remember { mutableStateOf(false) }

    val cNameState = remember { mutableStateOf("") }
    var cName by cNameState
    // The new partner's designation starts as "content_creator". It is one of the values offered
    // by the chips further down.
    val cDesignationState = remember { mutableStateOf("content_creator") }
    var cDesignation by cDesignationState
    val cMobileState = remember { mutableStateOf("") }
    var cMobile by cMobileState
    val cEmailState = remember { mutableStateOf("") }
    var cEmail by cEmailState
    val cStateState = remember { mutableStateOf("") }
    var cState by cStateState
    val cDistrictState = remember { mutableStateOf("") }
    var cDistrict by cDistrictState

    // Binds reloadPartners to this screen's holders, so the initial load and Sync share one
    // argument list.
    fun reload() = reloadPartners(scope, api, loadingState, errorState, partnersState)

    // The Unit key makes this run on first composition only. Loading starts true, so the spinner
    // shows from the first frame.
    LaunchedEffect(Unit) { reload() }

    // A blank search shows every partner; otherwise match name, code or e-mail ignoring case.
    val filtered = partners.filter { p ->
        search.isBlank() ||
            (p.name?.contains(search, true) == true) ||
            (p.partnerCode?.contains(search, true) == true) ||
            (p.email?.contains(search, true) == true)
    }

    PartnerChrome(user, sessionStore, onLogout, "HR") {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { showNotify = true }) { Text("Notify") }
                Button(onClick = { showCreate = true }) { Text("Add partner") }
                Button(
                    onClick = {
                        val cal = Calendar.getInstance()
                        scope.launch {
                            try {
                                // Calendar.MONTH is zero-based, hence the +1. A click in March
                                // reads 2 and sends month 3. Year and month are read at click time
                                // in the device's default time zone.
                                api.hrCalculate(mapOf("year" to cal.get(Calendar.YEAR), "month" to cal.get(Calendar.MONTH) + 1))
                                // The reload runs only if hrCalculate returns without throwing. On
                                // failure the current list stays and only the error line changes.
                                reload()
                            } catch (e: Exception) {
                                error = parseApiError(e)
                            }
                        }
                    },
                ) { Text("Sync") }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
            )
            if (error != null) {
                // This one line shows errors from the reload, sync, notify and create calls, and how
                // many partners a sent notification reached. Each later message replaces the earlier.
                Text(error!!, modifier = Modifier.padding(top = 8.dp))
            }
            // While loading, the whole list is replaced by the spinner, including any filtered
            // results.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's identity stable as the filter changes. Ids
                    // must be unique within the list, because LazyColumn rejects duplicate keys.
                    items(filtered, key = { it.id }) { p ->
                        Column(modifier = Modifier.padding(vertical = 8.dp)) {
                            // A missing name still renders an empty line. Code and e-mail lines
                            // are left out when null.
                            Text(p.name ?: "")
                            p.partnerCode?.let { Text(it) }
                            p.email?.let { Text(it) }
                        }
                    }
                }
            }
        }
    }

    if (showNotify) {
        // Dismissing or cancelling only hides the dialog and leaves the fields as typed. The
        // confirm button gets the holders themselves, so it reads the current fields when pressed
        // and can close the dialog and set the shared error line.
        AlertDialog(
            onDismissRequest = { showNotify = false },
            confirmButton = {
                SendNotificationButton(scope, api, sendingState, targetAllState, notifyTitleState, notifyBodyState, targetStateState, targetDistrictState, showNotifyState, errorState)
            },
            dismissButton = { TextButton(onClick = { showNotify = false }) { Text("Cancel") } },
            title = { Text("Send notification") },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both chips drive the single targetAll flag, so exactly one of them is
                        // selected at a time.
                        FilterChip(selected = targetAll, onClick = { targetAll = true }, label = { Text("All") })
                        FilterChip(selected = !targetAll, onClick = { targetAll = false }, label = { Text("Specific") })
                    }
                    Spacer(Modifier.height(8.dp))
                    // With All selected these fields are hidden, but their values are kept and
                    // reappear when Specific is chosen.
                    if (!targetAll) {
                        OutlinedTextField(value = targetState, onValueChange = { targetState = it }, modifier = Modifier.fillMaxWidth(), label = { Text("State name") })
                        OutlinedTextField(value = targetDistrict, onValueChange = { targetDistrict = it }, modifier = Modifier.fillMaxWidth(), label = { Text("District (or all)") })
                    }
                    OutlinedTextField(value = notifyTitle, onValueChange = { notifyTitle = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Title") })
                    OutlinedTextField(value = notifyBody, onValueChange = { notifyBody = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Body") })
                }
            },
        )
    }

    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The create helper runs inside a coroutine on the screen scope. It
                            // receives the form holders together with the same scope, loading,
                            // error and list holders that reload uses.
                            createHrPartner(api, cNameState, cDesignationState, cMobileState, cEmailState, cStateState, cDistrictState, showCreateState, scope, loadingState, errorState, partnersState)
                        }
                    },
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("Cancel") } },
            title = { Text("Add partner") },
            text = {
                Column {
                    // Each field writes straight into its screen-level holder, so the values
                    // outlive closing the dialog.
                    OutlinedTextField(value = cName, onValueChange = { cName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") })
                    OutlinedTextField(value = cMobile, onValueChange = { cMobile = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mobile") })
                    OutlinedTextField(value = cEmail, onValueChange = { cEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") })
                    OutlinedTextField(value = cState, onValueChange = { cState = it }, modifier = Modifier.fillMaxWidth(), label = { Text("State") })
                    OutlinedTextField(value = cDistrict, onValueChange = { cDistrict = it }, modifier = Modifier.fillMaxWidth(), label = { Text("District") })
                    Text("Designation", modifier = Modifier.padding(top = 8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Only the first three entries of PartnerDesignations.ALL are offered.
                        // Each entry destructures into a stored value and a shown label, and a
                        // chip is selected when its value equals cDesignation. If the current
                        // designation is not among those three, no chip appears selected.
                        PartnerDesignations.ALL.take(3).forEach { (v, lbl) ->
                            FilterChip(selected = cDesignation == v, onClick = { cDesignation = v }, label = { Text(lbl, maxLines = 2) })
                        }
                    }
                }
            },
        )
    }
}
