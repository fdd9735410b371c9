/*
 * Shows the user's storage quota and lets them buy extra space. StorageSpaceCard fetches the
 * storage info once per value of a reload counter and draws the usage bar, active expansions and
 * pending payment requests. It opens ExpandStorageDialog with the plans from that same response.
 * The dialog creates a request, then switches to a payment view. Every successful create or
 * payment confirmation bumps the counter, so the card refetches and shows the new state.
 */
package com.galverex.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.CreateStorageRequestBody
import com.galverex.mobile.network.StorageInfoDto
import com.galverex.mobile.network.StoragePlansDto
import com.galverex.mobile.network.StorageRequestDto
import com.galverex.mobile.network.parseApiError
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Bytes per GB as 1024³; the TB label below divides this GB figure by 1000 rather than 1024.
 */
private const val GB = 1_073_741_824.0

/** Bytes -> storage units shared by the storage widget labels. */
private fun formatBytes(bytes: Long): String {
    // For example, 5_368_709_120 bytes gives 5.0, printed "5.0 GB", while 1536 GB prints "1.5 TB"
    // because the TB branch divides by 1000.
    val gb = bytes / GB
    return when {
        abs(gb) >= 1000 -> "%.1f TB".format(Locale.US, gb / 1000)
        // One decimal below 100 GB and none from 100 up, so 150 GB prints "150 GB" but 12.34 GB
        // prints "12.3 GB".
        abs(gb) >= 1 -> if (gb >= 100) "%.0f GB".format(Locale.US, gb) else "%.1f GB".format(Locale.US, gb)
        else -> "%.0f MB".format(Locale.US, max(0.0, bytes / (1024.0 * 1024.0)))
    }
}

/**
 * toLong drops the fraction before formatting, so 1500.9 is shown as 1500 with the en-IN grouping
 * and a leading rupee sign.
 */
internal fun rupees(amount: Double): String =
    "\u20B9" + NumberFormat.getIntegerInstance(Locale("en", "IN")).format(amount.toLong())

/**
 * Whole thousands become TB, so 2000 prints "2 TB" while 1500 stays "1500 GB".
 */
private fun sizeLabel(gb: Int): String =
    if (gb >= 1000 && gb % 1000 == 0) "${gb / 1000} TB" else "$gb GB"

/**
 * Expects an ISO-8601 date-time with an offset and prints day, short month and year. Any input
 * that fails to parse, including one without an offset, yields an empty string.
 */
private fun dateLabel(iso: String): String =
    runCatching {
        OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
    }.getOrDefault("")

/**
 * Storage card: loads the storage info, draws the usage meter, the active
 * expansions, pending payment requests with a UPI Pay button, and opens the
 * "Expand storage" dialog.
 */
@Composable
fun StorageSpaceCard(modifier: Modifier = Modifier) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var info by remember { mutableStateOf<StorageInfoDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter used only as the LaunchedEffect key; incrementing it reruns the fetch.
    var reload by remember { mutableStateOf(0) }
    var showExpand by remember { mutableStateOf(false) }

    // If a refetch fails, the last loaded info stays on screen and the error text appears above
    // it.
    LaunchedEffect(reload) {
        runCatching { api.storage().data }
            .onSuccess { info = it; error = null }
            .onFailure { error = it.parseApiError() }
    }

    // startActivity throws when no app handles the link; the failure is turned into a message
    // instead of a crash.
    fun openPayment(link: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }.onFailure { error = "No UPI app found. Pay GalveRex by cash or bank transfer." }
    }

    error?.let { Text(it, modifier = modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }

    // Until the first successful load, only the error text, if any, is drawn.
    val data = info ?: return
    val space = data.space
    // A zero total with bytes in use counts as full, and a zero total with nothing used counts as
    // empty, so there is never a division by zero.
    val ratio = if (space.totalBytes > 0) space.usedBytes.toDouble() / space.totalBytes else if (space.usedBytes > 0) 1.0 else 0.0
    val clamped = ratio.coerceIn(0.0, 1.0)

    Card(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Storage", fontWeight = FontWeight.SemiBold)
                Text(
                    "${formatBytes(space.usedBytes)} of ${formatBytes(space.totalBytes)} used",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box(
                Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart,
            ) {
                // The inner bar's width is the clamped fraction; at 9.5 of 10 GB used, 0.95 ≥ 0.9
                // switches it to the error color.
                Box(
                    Modifier.fillMaxWidth(clamped.toFloat()).height(8.dp).clip(RoundedCornerShape(4.dp)).background(
                        if (clamped >= 0.9) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                )
            }
            for (expansion in space.activeExpansions) {
                Text(
                    "Extra ${sizeLabel(expansion.sizeGb)} until ${dateLabel(expansion.validUntil)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (space.availableBytes <= 0) {
                Text(
                    "Storage is full - new uploads are paused.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only requests whose status string is exactly "pending_payment" get the pay and
            // confirm controls.
            for (request in data.requests.filter { it.status == "pending_payment" }) {
                Text(
                    "Requested ${request.sizeLabel} × ${request.months} month${if (request.months > 1) "s" else ""}" +
                        " - ${rupees(request.totalAmount)}, waiting for payment",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Without a UPI link, only the confirm button is offered.
                    request.upiLink?.let { link ->
                        Button(onClick = { openPayment(link) }) { Text("Pay ${rupees(request.totalAmount)}") }
                    }
                    OutlinedButton(onClick = {
                        scope.launch {
                            // On success the counter is bumped so the refetched list no longer
                            // shows this request if its status changed.
                            runCatching { api.confirmStoragePayment(request.id) }
                                .onSuccess { reload += 1 }
                                .onFailure { error = it.parseApiError() }
                        }
                    }) { Text("I've paid") }
                }
            }
            OutlinedButton(onClick = { showExpand = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Expand storage")
            }
        }
    }

    if (showExpand) {
        // The dialog reports creation through onCreated so the card reloads and lists the new
        // pending request; it reuses openPayment so the no-app message lands on the card.
        ExpandStorageDialog(
            dto = data.plans,
            onDismiss = { showExpand = false },
            onCreated = { reload += 1 },
            onPay = ::openPayment,
        )
    }
}

@Composable
private fun ExpandStorageDialog(
    dto: StoragePlansDto,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
    onPay: (String) -> Unit,
) {
    val api = remember { ApiClient.create() }
    val scope = rememberCoroutineScope()
    // These initial values are read only on first composition, because remember has no key, so
    // later changes to dto do not reset the selection.
    var sizeGb by remember { mutableStateOf(dto.sizes.firstOrNull()?.sizeGb ?: dto.blockGb) }
    var custom by remember { mutableStateOf(false) }
    // Shown only when the Custom chip is selected; it is the starting text of the custom size
    // field.
    var customText by remember { mutableStateOf("150") }
    var months by remember { mutableStateOf(dto.months.firstOrNull() ?: 1) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var created by remember { mutableStateOf<StorageRequestDto?>(null) }

    // Non-numeric or empty custom text becomes 0, which fails validation below.
    val chosenGb = if (custom) customText.toIntOrNull() ?: 0 else sizeGb
    // Preset and custom sizes must both be a whole number of blocks between one block and
    // maxCustomGb. With blockGb 50, 150 passes and 120 fails.
    val valid = chosenGb >= dto.blockGb && chosenGb % dto.blockGb == 0 && chosenGb <= dto.maxCustomGb
    // Price is blocks times pricePerBlock; with blockGb 50 and pricePerBlock 99, 150 GB is 3
    // blocks, or 297 per month.
    val monthly = if (valid) (chosenGb.toDouble() / dto.blockGb) * dto.pricePerBlock else 0.0

    // Once a request exists, the form is replaced by a payment view, and the early return keeps
    // the form dialog from also being drawn.
    val createdRequest = created
    if (createdRequest != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                createdRequest.upiLink?.let { link ->
                    Button(onClick = { onPay(link) }) { Text("Pay ${rupees(createdRequest.totalAmount)}") }
                }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
            title = { Text("Awaiting payment") },
            text = {
                Text(
                    "${createdRequest.sizeLabel} for ${createdRequest.months} month${if (createdRequest.months > 1) "s" else ""}" +
                        ": ${rupees(createdRequest.totalAmount)} (GST included).\n\n" +
                        "Pay with UPI / Google Pay, or by cash or bank transfer to GalveRex. " +
                        "The space is added as soon as GalveRex receives the payment."
                )
            },
        )
        // Both dialogs dismiss through onDismiss, which in the card hides this composable and
        // drops the created request along with its state.
        return
    }

    // While saving, tapping outside and Cancel are both ignored, so the pending create cannot be
    // orphaned by closing the dialog.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            Button(
                enabled = valid && !saving,
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // chosenGb and months are captured from the composition in which the
                        // button was clicked.
                        runCatching { api.createStorageRequest(CreateStorageRequestBody(chosenGb, months)).data }
                            .onSuccess { created = it; onCreated() }
                            .onFailure { error = it.parseApiError() }
                        // Reset after either outcome so the button works again after an error;
                        // after success the payment view has already taken over.
                        saving = false
                    }
                },
            ) { Text(if (saving) "Creating…" else "Proceed to payment") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") } },
        title = { Text("Expand storage") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text("Extra space", style = MaterialTheme.typography.bodySmall)
                // -1 marks the extra Custom chip and is never sent as a size; the list is split
                // into rows of four chips.
                val sizes = dto.sizes.map { it.sizeGb to it.label } + (-1 to "Custom")
                for (row in sizes.chunked(4)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        for ((gb, label) in row) {
                            FilterChip(
                                selected = if (gb == -1) custom else !custom && sizeGb == gb,
                                onClick = {
                                    if (gb == -1) custom = true else { custom = false; sizeGb = gb }
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                }
                if (custom) {
                    OutlinedTextField(
                        value = customText,
                        onValueChange = { customText = it.filter(Char::isDigit).take(6) },
                        label = { Text("Custom size (GB, ${dto.blockGb}-${dto.maxCustomGb.let { if (it >= 1000 && it % 1000 == 0) "${it / 1000}TB" else "${it}GB" }})") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                Text("For", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // If dto.months is empty, no chip is shown and months stays at its default of
                    // 1.
                    for (option in dto.months) {
                        FilterChip(
                            selected = months == option,
                            onClick = { months = option },
                            label = { Text("$option month${if (option > 1) "s" else ""}") },
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The total multiplies the monthly price by the month count, for example 297 × 3
                // gives 891.
                if (valid) {
                    Text(rupees(monthly * months), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text("${rupees(monthly)} per month × $months - GST included", style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(
                        "Choose a size in steps of ${dto.blockGb} GB",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
