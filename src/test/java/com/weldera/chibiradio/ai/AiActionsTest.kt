/*
 * Drives the assistant's actions against a MockWebServer that answers as an OpenAI-style local
 * server. Replies are queued in the order the actions send requests, and each request's prompt is
 * read back to check what the model was asked.
 */
package com.weldera.chibiradio.ai

import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.StationCache
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import com.weldera.chibiradio.HostRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The assistant's actions: recommendations (explained by the server), translation, what is playing. */
@RunWith(RobolectricTestRunner::class)
class AiActionsTest {
    @get:Rule val host = HostRule()
    private val ai = MockWebServer()

    @After
    fun stop() = ai.shutdown()

    /**
     * Takes the next recorded request, waiting for it, and returns the content of each entry of
     * its messages array in order.
     */
    private fun lastPrompt() = JSONObject(ai.takeRequest().body.readUtf8()).getJSONArray("messages")
        .let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("content") } }

    @Test
    fun recommendationsAreExplainedTranslationsReturnedAndNothingPlayingIsSaid() {
        val fav = Station("f1", "Smooth Nights", "http://s.test/f", tags = listOf("jazz", "mp3"))
        val other = Station("o1", "Blue Note Radio", "http://s.test/o", tags = listOf("jazz", "blues"))
        StationCache(File(RuntimeEnvironment.getApplication().filesDir, "stations_cache.json"))
            .save(listOf(fav, other, Station("o2", "Talk 1", "http://s.test/t", tags = listOf("talk"))))
        // The first reply is consumed by aiRecommend, the second by aiTranslate; aiWhatPlays sends
        // nothing.
        ai.enqueue(openAiReply("Blue Note Radio: more jazz."))
        ai.enqueue(openAiReply("Good evening"))
        val vm = aiVm()
        vm.settings.apply { aiMode = "local"; aiServerKind = "openai"; aiLocalUrl = "http://localhost:${ai.port}"; aiLocalModel = "m1" }
        vm.toggleFavorite(fav)

        vm.aiRecommend()
        settle { !vm.aiBusy }
        // Only o1 shares a tag (jazz) with the favourite f1; o2's "talk" shares none, so it is
        // left out.
        assertEquals(listOf("o1" to listOf("jazz")), vm.aiRecs.map { it.first.uuid to it.second })
        assertEquals("Blue Note Radio: more jazz.", vm.aiText)
        assertEquals("- Blue Note Radio: jazz", lastPrompt()[1])

        vm.aiTranslate("Добрий вечір", "en")
        settle { !vm.aiBusy }
        assertEquals("Good evening", vm.aiText)
        // The prompt names the target language for the code "en".
        assertTrue(lastPrompt()[0].contains("English"))

        // Nothing is playing, so the answer is set at once without a request, and no settle is
        // needed.
        vm.aiWhatPlays()
        assertEquals(vm.t("ai_now_none"), vm.aiText)
    }
}
