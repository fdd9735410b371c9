/*
 * Polls the server on a fixed six-hour loop for a newer build and shows a dismissible dialog that
 * points at its download URL. AppUpdatePrompt runs the loop in a LaunchedEffect, calls
 * fetchAvailableUpdate on the IO dispatcher, and keeps the result in Compose state. An update is
 * kept only when its version code is above the installed one and differs from
 * UpdatePromptState.dismissedCode. Each of the dialog's three exits sets that value, so later
 * polls skip the same code.
 */
package com.galverex.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonParser
import com.galverex.mobile.BuildConfig
import com.galverex.mobile.network.ApiClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Every 6 h the app asks the server whether a newer build is published; if so a
// non-blocking prompt (Update / Not now) points at the download URL.

private val updateClient by lazy {
    // The client is built on the first fetch and reused by every poll, so a stalled server ends
    // the call within the connect and read limits.
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
}

@Composable
fun AppUpdatePrompt() {
    val ctx = LocalContext.current
    var update by remember { mutableStateOf<AvailableUpdate?>(null) }

    LaunchedEffect(Unit) {
        while (true) {
            // Any failure, from the network or from parsing, becomes null, so one bad poll only
            // waits for the next cycle and does not end the loop.
            val found = withContext(Dispatchers.IO) { runCatching { fetchAvailableUpdate() }.getOrNull() }
            // Example: with 40 installed, 42 on the server and 42 dismissed, no prompt is shown;
            // 43 on the server would show one.
            if (found != null && found.versionCode > BuildConfig.VERSION_CODE && found.versionCode != UpdatePromptState.dismissedCode) {
                update = found
            }
            delay(21_600_000L) // 6 h
        }
    }

    // With no pending update the composable shows nothing.
    val shown = update ?: return
    AlertDialog(
        onDismissRequest = {
            UpdatePromptState.dismissedCode = shown.versionCode
            update = null
        },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // runCatching stops a malformed URL or a missing handler from crashing the
                    // app, and the dialog still closes afterwards.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shown.downloadUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
                UpdatePromptState.dismissedCode = shown.versionCode
                update = null
            }) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = {
                UpdatePromptState.dismissedCode = shown.versionCode
                update = null
            }) { Text("Not now") }
        },
        title = { Text("Update available") },
        text = {
            Text("A new version (${shown.versionName}) is available. " +
                "Please update to get the latest features and fixes. " +
                "Your login and settings stay as they are.")
        },
    )
}

/** Asks the server for the newest published build; null when none is reported. */
@Throws(IOException::class)
internal fun fetchAvailableUpdate(): AvailableUpdate? {
    val url = ApiClient.currentBaseUrl().trimEnd('/') + "/app-updates/monitor"
    updateClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) return null
        val body = resp.body?.string()
        // A missing data object means no update. A body that is not a JSON object throws, and the
        // caller's runCatching catches it.
        val data = JsonParser.parseString(body ?: "").asJsonObject.getAsJsonObject("data") ?: return null
        // Only the version name may be absent and falls back to empty; the code and URL are
        // required.
        val versionName = data.get("versionName")?.asString ?: ""
        val versionCode = data.get("versionCode")?.asInt ?: return null
        val downloadUrl = data.get("downloadUrl")?.asString ?: return null
        return AvailableUpdate(versionName, versionCode, downloadUrl)
    }
}
