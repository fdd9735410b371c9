package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.StandInRule
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsAndSchedulesTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val rule = createComposeRule()

    @Before fun signIn() = runBlocking {
        ApiClient.setToken(ApiClient.create().login(LoginRequest("customer@galverex.test", "customer-pass")).data.accessToken)
    }

    private fun waitFor(text: String, count: Int = 1, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size >= count
    }

    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun groupOfTwoDisplaysPlaysTheSentPlaylistOnBothThenIsDeleted() {
        var trigger by mutableIntStateOf(0)
        rule.setContent {
            var open by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
            when (val g = open) {
                null -> GroupsListScreen(onBack = {}, onOpenGroup = { open = it }, embedded = true, createTrigger = trigger)
                else -> GroupDetailScreen(g.id, onBack = { open = null }, onOpenDevice = {})
            }
        }
        waitFor("Ground floor")
        trigger++
        waitFor("Food Court")
        rule.onNodeWithText("Name").performTextInput("Both floors")
        rule.onNodeWithText("Lobby Screen").performClick()
        rule.onNodeWithText("Food Court").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("2 displays")

        rule.onNodeWithText("Both floors").performClick()
        waitFor("Food Court")
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Send a playlist").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Send a playlist").performClick()
        rule.onNodeWithText("Brand Reel").performClick()
        waitFor("sent to 2 displays", substring = true)
        waitFor("Playing Brand Reel", count = 2, substring = true)
        val running = runBlocking { ApiClient.create().devices().data }.filter { it.id != "d-3" }.map { it.runningPlaylistId }
        assertEquals(listOf("sp-1", "sp-1"), running)

        rule.onNodeWithContentDescription("Delete group").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor("Ground floor")
        waitGone("Both floors")
    }

    @Test fun scheduleIsRefusedWithoutPlaylistThenCreatedEditedAndDeleted() {
        var trigger by mutableIntStateOf(0)
        rule.setContent { SpecialSchedulesScreen(createTrigger = trigger) }
        waitFor("Food Court \u00b7 Brand Reel")
        waitFor("Sat, Sun")
        trigger++
        rule.onNodeWithText("Name").performTextInput("Happy hour")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        waitFor("Lobby Screen")
        rule.onNodeWithText("Lobby Screen").performClick()
        waitFor("Morning Loop")
        rule.onNodeWithText("Morning Loop").performClick()
        rule.onNodeWithText("Time windows", substring = true).performTextInput("17:00-19:00")
        rule.onNodeWithText("Fri").performScrollTo().performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Lobby Screen \u00b7 Morning Loop")
        rule.onNodeWithText("17:00-19:00").assertExists()
        rule.onNodeWithText("Fri").assertExists()

        rule.onNodeWithText("Happy hour").performClick()
        rule.onNodeWithText("All day").performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("All day")
        waitGone("17:00-19:00")

        rule.onAllNodesWithContentDescription("Delete schedule")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        waitGone("Happy hour")
        rule.onNodeWithText("Weekend brunch").assertExists()
    }
}
