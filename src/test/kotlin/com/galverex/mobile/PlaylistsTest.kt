/*
 * Drives MainActivity through AppDriver to check the playlist screens end to end: a display's
 * playlists reached from Devices, the editor's upload and reorder, and the all-playlists section
 * with its rename, delete and add flows. Each test acts through the UI and then reads back what
 * the server holds, either through ApiClient or straight from StandIn.db, so a passing test shows
 * the change was saved and not only drawn. openLobby is the shared path into the Lobby Screen's
 * list, and menuOf finds a card's overflow button without matching its status icon.
 */
package com.galverex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.galverex.mobile.network.ApiClient
import com.galverex.standin.StandIn
import com.galverex.standin.str
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A display's playlists and all playlists, reached from MainActivity as the customer. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    /**
     * Every test acts only through this rule's helpers and its compose rule.
     */
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule

    /**
     * Reads a playlist of display d-1 through the app's own client, blocking, so the asserts see
     * the server's saved order and not the screen's.
     */
    private fun items(playlist: String) = runBlocking { ApiClient.create().getPlaylist("d-1", playlist).data.items }

    /** Devices section → the Lobby Screen's playlists. */
    private fun openLobby() {
        app.start()
        app.section("Devices")
        // Waiting for the device name before tapping it, and for Morning Loop after, keeps taps
        // from landing on a list that has not loaded yet.
        app.waitFor("Lobby Screen")
        app.tap("Lobby Screen")
        app.waitFor("Morning Loop")
    }

    /** The "…" menu button of a playlist card. */
    private fun menuOf(name: String) =
        compose.onNode(hasClickAction() and hasAnySibling(hasText(name)) and hasContentDescription("playing", substring = true).not())

    @Test fun aDisplaysNewPlaylistIsOpenedAndSentThenBackWalksToTheDevices() {
        openLobby()
        app.tapIcon("New playlist")
        compose.onNode(hasSetTextAction()).performTextReplacement("Evening")
        app.tap("Create")
        // A card's summary reads item count and total length, so a new, empty playlist shows 0
        // items and 0:00.
        app.waitFor("0 items \u00b7 0:00")
        app.tap("Evening")
        app.waitFor("No media yet. Add a picture or a video.")
        app.tap("Send to display")
        app.waitFor("Sent to Lobby Screen")
        // The server's device list must name Evening as d-1's running playlist, so sending changed
        // the display and did not only show the message.
        assertEquals("Evening", runBlocking { ApiClient.create().devices().data.first { it.id == "d-1" }.runningPlaylistName })
        app.back()
        // Waiting for the editor's button to go keeps the next check from matching the Evening
        // title inside the editor itself.
        app.waitGone("Send to display")
        app.waitFor("Evening")
        app.back()
        // Only part of the device screen's label is matched, hence substring.
        app.waitFor("Display Orientation", substring = true)
    }

    @Test fun editorUploadsAPickedImageAndSavesTheNewOrder() {
        // Only the file's bytes and its base name matter, as the asserts below compare both.
        val picked = File(Files.createTempDirectory("pick").toFile(), "poster.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10)) }
        openLobby()
        app.tap("Morning Loop")
        app.waitFor("Weekend offers")
        app.tap("Add media")
        // The system's document picker answers the activity with the picked file.
        app.scenario.onActivity {
            val shadow = shadowOf(it)
            // nextStartedActivity is the picker intent that the Add media tap launched;
            // receiveResult hands it back as RESULT_OK with the file's URI.
            shadow.receiveResult(shadow.nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        app.waitFor("Media added")
        // Scrolling to index 2 composes the third row, which the Move up lookup below needs.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        val uploaded = items("pl-1")
        // The upload is named after the file without its extension and lands last, after the two
        // existing items.
        assertEquals(listOf("Welcome", "Weekend offers", "poster"), uploaded.map { it.name })
        // The media record's file key points into the uploads map, so this proves the bytes sent
        // equal the bytes picked.
        assertArrayEquals(picked.readBytes(), StandIn.db.uploads[StandIn.db.find("media", uploaded[2].id)!!.str("file")!!])

        compose.onNode(hasContentDescription("Move up") and hasAnySibling(hasText("poster"))).performClick()
        app.tap("Save")
        app.waitFor("Saved")
        // m-1 and m-2 are the first two items' ids, so after Move up and Save the new item sits
        // between them.
        assertEquals(listOf("m-1", uploaded[2].id, "m-2"), items("pl-1").map { it.id })
    }

    @Test fun allPlaylistsShowsSharedAndDisplayPlaylistsWithWhereEachPlaysAndOpensOne() {
        app.start()
        app.section("Playlists")
        app.waitFor("Brand Reel")
        // Each subtitle reads where the playlist plays, its item count and its total length, with
        // "item" singular for one.
        compose.onNodeWithText("All displays \u00b7 2 items \u00b7 0:22").assertExists()
        compose.onNodeWithText("Ground Floor \u00b7 2 items \u00b7 0:18").assertExists()
        compose.onNodeWithText("Level 2 \u00b7 1 item \u00b7 0:12").assertExists()
        // The status icon's description tells whether the playlist plays anywhere; tapping it
        // opens a dialog naming the display.
        compose.onNode(hasContentDescription("Where it is playing") and hasAnySibling(hasText("Morning Loop"))).performClick()
        compose.onNodeWithText("\"Morning Loop\" is playing on Lobby Screen.").assertExists()
        app.tap("OK")
        compose.onNode(hasContentDescription("Not playing") and hasAnySibling(hasText("Brand Reel"))).performClick()
        compose.onNodeWithText("\"Brand Reel\" is not playing on any display.").assertExists()
        app.tap("OK")
        app.tap("Brand Reel")
        app.waitFor("Add media")
        // A shared playlist opened here has no Send to display button, unlike a display's own
        // playlist.
        assertTrue(!app.shown("Send to display"))
        app.back()
        app.waitFor("Level 2 \u00b7 1 item \u00b7 0:12")
    }

    @Test fun allPlaylistsRenamesRefusingABlankNameAndDeletes() {
        app.start()
        app.section("Playlists")
        app.waitFor("Morning Loop")
        menuOf("Morning Loop").performClick()
        app.tap("Rename")
        // Whitespace alone counts as blank, so Accept stays disabled.
        compose.onNode(hasSetTextAction()).performTextReplacement("  ")
        compose.onNodeWithText("Accept").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Daybreak")
        app.tap("Accept")
        // Waiting for the old name to go before looking for the new one keeps a stale card from
        // passing the check.
        app.waitGone("Morning Loop")
        app.waitFor("Daybreak")

        menuOf("Brand Reel").performClick()
        // The first Delete is the card menu's item; the second confirms in the dialog.
        app.tap("Delete")
        app.tap("Delete")
        app.waitGone("Brand Reel")
        // sp-1 is Brand Reel's record, which the server must have removed.
        assertEquals(null, StandIn.db.find("playlists", "sp-1"))
    }

    @Test fun theAddMenuCreatesASharedPlaylistAndOnlyItsTapOpensTheDialog() {
        app.start()
        app.section("Playlists")
        app.waitFor("Brand Reel")
        app.add("Add playlist")
        compose.onNode(hasSetTextAction()).performTextReplacement("Promo")
        app.tap("Create")
        // A shared playlist's subtitle starts with All displays, and an empty one shows 0 items
        // and 0:00.
        app.waitFor("All displays \u00b7 0 items \u00b7 0:00")
        app.tap("Promo")
        app.waitFor("Add media")
        app.back()
        app.waitFor("Brand Reel")
        // After returning from the editor the create dialog must not reopen; only its menu item
        // opens it.
        assertTrue(!app.shown("New playlist for all displays"))
    }
}
