package com.galverex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.LoginRequest
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.ui.AllPlaylistsScreen
import com.galverex.mobile.ui.PlaylistEditorScreen
import com.galverex.mobile.ui.PlaylistListScreen
import com.galverex.standin.StandIn
import com.galverex.standin.str
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()

    private val api: GalveRexApi by lazy {
        runBlocking { ApiClient.setToken(ApiClient.create().login(LoginRequest("customer@galverex.test", "customer-pass")).data.accessToken) }
        ApiClient.create()
    }

    private fun device(id: String): DeviceDto = runBlocking { api.devices().data.first { it.id == id } }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The "…" menu button of a playlist card. */
    private fun menuOf(name: String) =
        rule.onNode(hasClickAction() and hasAnySibling(hasText(name)) and hasContentDescription("playing", substring = true).not())

    @Test fun displayListCreatesAndOpensAPlaylistThatIsSentToTheDisplay() {
        val lobby = device("d-1")
        rule.setContent {
            var open by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
            open?.let { PlaylistEditorScreen(lobby, it) { open = null } } ?: PlaylistListScreen(lobby, 0, {}, { open = it })
        }
        waitFor("Morning Loop")
        rule.onNodeWithContentDescription("New playlist").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Evening")
        rule.onNodeWithText("Create").performClick()
        waitFor("0 items \u00b7 0:00")
        rule.onNodeWithText("Evening").performClick()
        waitFor("No media yet. Add a picture or a video.")
        rule.onNodeWithText("Send to display").performClick()
        waitFor("Sent to Lobby Screen")
        assertEquals("Evening", device("d-1").runningPlaylistName)
    }

    @Test fun editorUploadsAPickedImageAndSavesTheNewOrder() {
        val picked = File(Files.createTempDirectory("pick").toFile(), "poster.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10)) }
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                }
            }
        }
        val lobby = device("d-1")
        val morning = runBlocking { api.listPlaylists("d-1").data.first { it.id == "pl-1" } }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { PlaylistEditorScreen(lobby, morning) {} }
        }
        waitFor("Weekend offers")
        rule.onNodeWithText("Add media").performClick()
        waitFor("Media added")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        val uploaded = runBlocking { api.getPlaylist("d-1", "pl-1").data.items }
        assertEquals(listOf("Welcome", "Weekend offers", "poster"), uploaded.map { it.name })
        val file = StandIn.db.find("media", uploaded[2].id)!!.str("file")!!
        assertArrayEquals(picked.readBytes(), StandIn.db.uploads[file])

        rule.onNode(hasContentDescription("Move up") and hasAnySibling(hasText("poster"))).performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Saved")
        assertEquals(listOf("m-1", uploaded[2].id, "m-2"), runBlocking { api.getPlaylist("d-1", "pl-1").data.items.map { it.id } })
    }

    @Test fun allPlaylistsShowsSharedAndDisplayPlaylistsWithWhereEachPlays() {
        api
        var opened: Pair<DeviceDto?, PlaylistSummaryDto>? = null
        rule.setContent { AllPlaylistsScreen(true, 0, 0) { d, p -> opened = d to p } }
        waitFor("Brand Reel")
        rule.onNodeWithText("All displays \u00b7 2 items \u00b7 0:22").assertExists()
        rule.onNodeWithText("Ground Floor \u00b7 2 items \u00b7 0:18").assertExists()
        rule.onNodeWithText("Level 2 \u00b7 1 item \u00b7 0:12").assertExists()
        rule.onNode(hasContentDescription("Where it is playing") and hasAnySibling(hasText("Morning Loop"))).performClick()
        rule.onNodeWithText("\"Morning Loop\" is playing on Lobby Screen.").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNode(hasContentDescription("Not playing") and hasAnySibling(hasText("Brand Reel"))).performClick()
        rule.onNodeWithText("\"Brand Reel\" is not playing on any display.").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Brand Reel").performClick()
        assertEquals(null to "sp-1", opened?.let { it.first to it.second.id })
    }

    @Test fun allPlaylistsRenamesRefusingABlankNameDeletesAndCreatesFromTheTrigger() {
        api
        var trigger by mutableStateOf(0)
        rule.setContent { AllPlaylistsScreen(true, 0, trigger) { _, _ -> } }
        waitFor("Morning Loop")
        menuOf("Morning Loop").performClick()
        rule.onNodeWithText("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNodeWithText("Accept").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Daybreak")
        rule.onNodeWithText("Accept").performClick()
        waitGone("Morning Loop")
        waitFor("Daybreak")

        menuOf("Brand Reel").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitGone("Brand Reel")
        assertEquals(null, StandIn.db.find("playlists", "sp-1"))

        trigger++
        rule.onNode(hasSetTextAction()).performTextReplacement("Promo")
        rule.onNodeWithText("Create").performClick()
        waitFor("All displays \u00b7 0 items \u00b7 0:00")
        rule.onNodeWithText("Promo").assertExists()
    }
}
