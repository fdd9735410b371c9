/*
 * Drives MainActivity through AppDriver across the Groups and Schedules sections. The group test
 * builds a two-display group, sends it a playlist and checks on the server that both displays now
 * run it, then deletes the group and opens a display from the remaining group. The schedule test
 * walks a schedule from refused to created, edited and deleted. Each step waits for screen text
 * before tapping, so actions land on loaded lists.
 */
package com.galverex.mobile.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.AppDriver
import com.galverex.mobile.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Groups and Schedules sections, reached from MainActivity as the customer. */
@RunWith(RobolectricTestRunner::class)
class GroupsAndSchedulesTest {
    @get:Rule val app = AppDriver()
    private val compose get() = app.rule

    @Test fun groupOfTwoDisplaysPlaysTheSentPlaylistOnBothIsDeletedAndAGroupsDisplayOpensItsPlaylists() {
        app.start()
        app.section("Groups")
        app.waitFor("Ground floor")
        app.add("Add group")
        app.waitFor("Food Court")
        app.type("Name", "Both floors")
        app.tap("Lobby Screen")
        app.tap("Food Court")
        app.tap("Save")
        // The new group's row counts its two chosen displays.
        app.waitFor("2 displays")

        app.tap("Both floors")
        app.waitFor("Food Court")
        // The button can show before it is enabled; runCatching turns the failed assertion into
        // false so until keeps polling.
        app.until { runCatching { compose.onNodeWithText("Send a playlist").assertIsEnabled() }.isSuccess }
        app.tap("Send a playlist")
        app.tap("Brand Reel")
        app.waitFor("sent to 2 displays", substring = true)
        // d-3 is outside the group, so only the other two devices must run sp-1, Brand Reel's id.
        val running = runBlocking { ApiClient.create().devices().data }.filter { it.id != "d-3" }.map { it.runningPlaylistId }
        assertEquals(listOf("sp-1", "sp-1"), running)

        app.tapIcon("Delete group")
        app.tap("Delete")
        app.waitFor("Ground floor")
        // Deleting returns to the list, where the existing group stays and the new one is gone.
        app.waitGone("Both floors")

        app.tap("Ground floor")
        app.waitFor("Lobby Screen")
        app.tap("Lobby Screen")
        app.waitFor("Morning Loop")
        app.back()
        app.waitFor("Ground floor")
    }

    @Test fun scheduleIsRefusedWithoutPlaylistThenCreatedEditedAndDeleted() {
        app.start()
        app.section("Schedules")
        app.waitFor("Food Court \u00b7 Brand Reel")
        app.waitFor("Sat, Sun")
        app.add("Add schedule")
        app.type("Name", "Happy hour")
        // A name alone is not enough: Save stays disabled until a display and a playlist are
        // picked.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        app.waitFor("Lobby Screen")
        app.tap("Lobby Screen")
        app.waitFor("Morning Loop")
        app.tap("Morning Loop")
        // The time-window field is found by a label that only contains the words Time windows.
        compose.onNodeWithText("Time windows", substring = true).performTextInput("17:00-19:00")
        // Fri sits below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("Fri").performScrollTo().performClick()
        app.tap("Save")
        // A saved schedule's row reads display · playlist.
        app.waitFor("Lobby Screen \u00b7 Morning Loop")
        compose.onNodeWithText("17:00-19:00").assertExists()
        compose.onNodeWithText("Fri").assertExists()

        app.tap("Happy hour")
        // Switching to All day must drop the typed window from the row.
        app.tap("All day")
        app.tap("Save")
        app.waitFor("All day")
        app.waitGone("17:00-19:00")

        // Index 1 picks the second schedule's delete icon, the new Happy hour, leaving Weekend
        // brunch.
        compose.onAllNodesWithContentDescription("Delete schedule")[1].performScrollTo().performClick()
        app.tap("Delete")
        app.waitGone("Happy hour")
        compose.onNodeWithText("Weekend brunch").assertExists()
    }
}
