/*
 * Checks the kind string that each ServerFetch failure carries: offline before any request,
 * http_<code> for an error status, size when the body passes the limit, and network once the
 * server is gone.
 */
package com.weldera.chibiradio.data

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerFetchTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the FetchException's kind, or null if the call succeeds.
     */
    private fun kind(block: () -> Unit): String? = try { block(); null } catch (e: FetchException) { e.kind }

    @Test
    fun failuresCarryTheKindsTheCachesAndTheUpdaterRead() {
        val url = server.url("/f").toString()
        // The lambda reports no connection, so the fetch fails without reaching the server.
        assertEquals("offline", kind { ServerFetch { false }.bytes(url, 10) })
        assertEquals(0, server.requestCount)
        val fetch = ServerFetch { true }
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("http_404", kind { fetch.bytes(url, 10) })
        server.enqueue(MockResponse().setBody("0123456789A"))
        // Eleven bytes against a ten-byte limit.
        assertEquals("size", kind { fetch.bytes(url, 10) })
        val file = tmp.root.resolve("up/a.apk")
        server.enqueue(MockResponse().setBody("0123456789A"))
        assertEquals("size", kind { fetch.toFile(url, file, 10) { _, _ -> } })
        // A failed file download leaves neither the target nor its .part file.
        assertFalse(file.exists() || tmp.root.resolve("up/a.apk.part").exists())
        server.shutdown()
        assertEquals("network", kind { fetch.bytes(url, 10) })
    }
}
