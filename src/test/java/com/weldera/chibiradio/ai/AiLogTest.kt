/*
 * Drives two translations through a view model aimed at a local OpenAI-style mock server, then
 * reads the AI log back from disk through a fresh AiLog on the same file. The first reply succeeds
 * and the second is a 500, so the log must hold one success and one failure, with text only for
 * the call made after aiLogText was switched on.
 */
package com.weldera.chibiradio.ai

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import com.weldera.chibiradio.HostRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The AI log: each request's metadata, its text only when "log text" is on, kept on disk, cleared. */
@RunWith(RobolectricTestRunner::class)
class AiLogTest {
    @get:Rule val host = HostRule()
    private val ai = MockWebServer()

    @After
    fun stop() = ai.shutdown()

    @Test
    fun requestsAreLoggedWithTextOnlyWhenAskedAndTheLogClears() {
        // Queue order decides the outcome: the first aiTranslate gets "Hi", the second gets the
        // 500.
        ai.enqueue(openAiReply("Hi"))
        ai.enqueue(MockResponse().setResponseCode(500))
        val vm = aiVm()
        vm.settings.apply { aiMode = "local"; aiServerKind = "openai"; aiLocalUrl = "http://localhost:${ai.port}"; aiLocalModel = "m1" }
        // Read before any request so the check below can count exactly one tick per logged
        // request.
        val tick = vm.logTick

        vm.aiTranslate("Привіт", "en")
        settle { !vm.aiBusy }
        vm.settings.aiLogText = true
        vm.aiTranslate("Привіт", "en")
        settle { !vm.aiBusy }

        val file = File(RuntimeEnvironment.getApplication().filesDir, "ai_log.json")
        val entries = AiLog(file).items()
        // The 500 from the local server is logged as "local_down", not as an HTTP code.
        assertEquals(listOf(true to "", false to "local_down"), entries.map { it.ok to it.error })
        assertEquals(listOf("", "Привіт"), entries.map { it.text })
        // respChars is 2, the length of the "Hi" reply.
        assertEquals(listOf("localhost", "translate", "false", "2"), entries[0].run { listOf(provider, purpose, "$cloud", "$respChars") })
        assertEquals(tick + 2, vm.logTick)

        // Clearing must empty both the in-memory log and the file on disk.
        vm.clearAiLog()
        assertEquals(0, AiLog(file).items().size + vm.aiLog.items().size)
    }
}
