/*
 * Opens one display's player full screen in an orientation the caller chooses. start packs the
 * device id, an optional playlist id, the name and the portrait flag into the intent. onCreate
 * reads them back under the same private keys, so both sides must change together. The screen is
 * black, with the player filling it when a playlist is given and the name faded in the top-left
 * corner.
 */
package com.galverex.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.ui.MiniPlayer
import com.galverex.mobile.ui.rememberDisplayScreen

/** A display's player full screen: its playlist under the live screen overlay, as the display shows it. */
class FullScreenPlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a device id, the activity finishes before any content is set; finish returns
        // Unit, which the return passes back from onCreate.
        val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: return finish()
        val playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID)
        val portrait = intent.getBooleanExtra(EXTRA_PORTRAIT, false)
        // The sensor variants keep the chosen orientation but let the device flip between its two
        // directions, for example either way up in landscape.
        requestedOrientation = if (portrait) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        setContent {
            val display = rememberDisplayScreen(deviceId, true)
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // With no playlist id, only the name shows on black.
                if (playlistId != null) {
                    MiniPlayer(deviceId, playlistId, true, Modifier.fillMaxSize(), display = display, videoPortrait = portrait)
                }
                Text(
                    intent.getStringExtra(EXTRA_NAME).orEmpty(),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                )
            }
        }
    }

    companion object {
        private const val EXTRA_DEVICE_ID = "deviceId"
        private const val EXTRA_PLAYLIST_ID = "playlistId"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_PORTRAIT = "portrait"

        fun start(context: Context, deviceId: String, playlistId: String?, name: String, portrait: Boolean) {
            val intent = Intent(context, FullScreenPlayerActivity::class.java)
                .putExtra(EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_PORTRAIT, portrait)
            // The platform requires a new task when an activity is started from a context that is
            // not an Activity, such as the application context.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
