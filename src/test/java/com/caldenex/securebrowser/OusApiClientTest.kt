/*
 * Tests OusApiClient against MockWebServer replies, and its update check against the shared
 * PortalServer. reply enqueues one response per request, because MockWebServer serves its queue in
 * order, so each count matches the calls that reach the network: 8 calls after the first reply
 * below and 6 after the second.
 */
package com.caldenex.securebrowser

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OusApiClientTest {

    private val server = MockWebServer()
    private val client by lazy { OusApiClient(server.url("/api").toString()) }

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String, times: Int) =
        repeat(times) { server.enqueue(MockResponse().setResponseCode(code).setBody(body)) }

    @Test
    fun updateCheck() = runBlocking {
        // Touching Host.portal starts the portal. update_available is version_code < latest, so
        // true for 1 and false for 2 means the data file's latest is 2.
        Host.portal
        val portalClient = OusApiClient(BuildConfig.API_BASE_URL)
        assertTrue(portalClient.checkForUpdates(1))
        assertFalse(portalClient.checkForUpdates(2))
    }

    @Test
    fun successFalse() = runBlocking {
        // success false, even beside a data body, must give each call its empty answer: null,
        // false, 0, an empty list or a null notice.
        reply(200, """{"success":false,"message":"no","data":{"session_id":5}}""", 8)
        assertNull(client.authPlatform("moodle.local"))
        assertNull(client.startSession(1, "", "d", emptyMap(), "android", "1.0.0"))
        assertFalse(client.sendHeartbeat(5))
        assertEquals(0L, client.logViolation(5, "t", "d"))
        assertFalse(client.verifyExitCode(1, "4711"))
        assertTrue(client.getPlatforms().isEmpty())
        assertNull(client.getExamSchedule(1))
        assertNull(client.getBrowserContent("de").notice)
    }

    @Test
    fun bodyThatIsNotTheEnvelope() = runBlocking {
        // A body that is not JSON gives the same empty answers instead of throwing;
        // BrowserContent() is compared as the default value.
        reply(200, "<html>portal</html>", 6)
        assertNull(client.authPlatform("moodle.local"))
        assertFalse(client.endSession(5))
        assertTrue(client.getPlatforms().isEmpty())
        assertNull(client.getExamSchedule(1))
        assertEquals(OusApiClient.BrowserContent(), client.getBrowserContent())
        assertFalse(client.checkForUpdates(1))
    }

    @Test
    fun statusThatIsNotSuccess() = runBlocking {
        val envelope = """{"success":true,"data":{"platforms":[{"id":1,"name":"A","url":"https://a/"}]}}"""
        // A non-2xx status makes authPlatform and startSession throw IOException even when the
        // body is valid.
        reply(500, envelope, 1)
        try {
            client.authPlatform("moodle.local")
            fail("a 500 must throw")
        } catch (_: IOException) {}
        reply(503, envelope, 1)
        try {
            client.startSession(1, "", "d", emptyMap(), "android", "1.0.0")
            fail("a 503 must throw")
        } catch (_: IOException) {}
        // The fetchers read the body whatever the status.
        reply(500, envelope, 1)
        assertEquals(listOf("A"), client.getPlatforms().map { it.name })
    }
}
