package com.galverex.mobile

import com.galverex.mobile.network.ApiUrlResolver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkCoreTest {
    @get:Rule val standIn = StandInRule()

    @Test fun resolverFindsTheStandInThroughItsCandidates() = runBlocking {
        assertEquals(listOf(STAND_IN), ApiUrlResolver.candidateBaseUrls())
        assertEquals(STAND_IN, ApiUrlResolver.resolveReachable(timeoutSec = 2))
    }

    companion object {
        const val STAND_IN = "http://127.0.0.1:4000/api/v1/"
    }
}
