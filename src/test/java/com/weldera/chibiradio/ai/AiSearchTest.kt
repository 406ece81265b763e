/*
 * Runs AppViewModel.aiSearch against two mock servers, one playing the AI model and one the
 * station catalog, and checks what reaches each. The first test follows an Ollama-style reply from
 * the prompt sent, through the catalog queries it plans, to the ranked station and its reasons.
 * The second follows the cloud gate: consent, a confirmed preview, a stored key and the daily
 * limit must all pass before any request reaches the server.
 */
package com.weldera.chibiradio.ai

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import com.weldera.chibiradio.HostRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Find me ..." through AppViewModel.aiSearch: the model's wish, the catalog queries it plans, the ranking. */
@RunWith(RobolectricTestRunner::class)
class AiSearchTest {
    @get:Rule val host = HostRule()
    private val ai = MockWebServer()
    private val catalog = MockWebServer()

    @After
    fun stop() {
        ai.shutdown()
        catalog.shutdown()
    }

    /**
     * Only tag=jazz requests get the given body; every other catalog request gets an empty array,
     * so a station can come only from a jazz query.
     */
    private fun catalogAnswers(jazz: String) {
        catalog.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(if (request.requestUrl!!.queryParameter("tag") == "jazz") jazz else "[]")
        }
    }

    @Test
    fun theServersWishBecomesCatalogQueriesAndRankedStations() {
        catalogAnswers("""[{"stationuuid":"j1","name":"Lion Jazz","url":"http://s.test/j","tags":"jazz","state":"Lviv","countrycode":"UA"}]""")
        // The reply is in Ollama's chat shape, not OpenAI's choices, and puts a <think> block
        // before the JSON; aiUsedAi below shows the wish was still read from it.
        ai.enqueue(MockResponse().setBody(JSONObject().put("message", JSONObject().put("content",
            """<think>hm</think>{"tags":["jazz"],"cities":["lviv"],"countrycode":"UA"}""")).toString()))
        val vm = aiVm(catalog)
        vm.settings.apply { aiMode = "local"; aiServerKind = "ollama"; aiLocalUrl = "localhost:${ai.port}"; aiLocalModel = "m1" }

        vm.aiSearch("lion roars")
        settle { !vm.aiBusy }

        assertTrue(vm.aiUsedAi)
        assertEquals("j1", vm.aiResults.first().first.uuid)
        // The reasons give the matched tag and the state as the catalog spells it ("Lviv"), while
        // the query below used the wish's lowercase city.
        assertEquals(listOf("jazz", "Lviv"), vm.aiReasons["j1"])
        val sent = ai.takeRequest()
        val body = JSONObject(sent.body.readUtf8())
        assertEquals(listOf("/api/chat", "m1", "json", "lion roars"), listOf(sent.path, body.getString("model"),
            body.getString("format"), body.getJSONArray("messages").getJSONObject(1).getString("content")))
        // Only station searches are compared, in arrival order; requests to any other catalog path
        // are dropped.
        val asked = (1..catalog.requestCount).map { catalog.takeRequest().requestUrl!! }.filter { it.encodedPath == "/json/stations/search" }
        // One query for the tag alone and one for the tag with the city, both carrying the wish's
        // country code.
        assertEquals(listOf("jazz" to null, "jazz" to "lviv"), asked.map { it.queryParameter("tag") to it.queryParameter("state") })
        assertEquals(listOf("UA", "UA"), asked.map { it.queryParameter("countrycode") })
    }

    @Test
    fun theCloudIsAskedOnlyWithConsentAKeyAndASeenPreviewAndStopsAtTheDailyLimit() {
        catalogAnswers("[]")
        ai.enqueue(openAiReply("""{"tags":["jazz"]}"""))
        val vm = aiVm(catalog)
        vm.settings.apply { aiMode = "cloud"; aiCloudUrl = "http://localhost:${ai.port}"; aiCloudModel = "c1"; cloudDailyLimit = 1 }
        fun search() { vm.aiSearch("lion roars"); settle { !vm.aiBusy } }

        // Without cloudConsent nothing is sent and the search falls back to the non-AI search.
        search()
        assertFalse(vm.aiUsedAi)
        vm.settings.cloudConsent = true
        // With consent the query waits in previewFor until confirmPreview answers.
        vm.aiSearch("lion roars")
        assertEquals("lion roars", vm.previewFor)
        vm.confirmPreview(true)
        settle { !vm.aiBusy }
        // Confirmed but with no key stored, the fallback note names the missing key and the server
        // still gets no request.
        assertEquals(vm.t("ai_fallback", "e" to vm.t("ai_err_cloud_no_key")), vm.aiNoAiNote)
        assertEquals(0, ai.requestCount)

        // The key is stored with spaces; the Authorization header below shows it trimmed, and the
        // preview text never contains it.
        vm.secrets.set(" sk-1 ")
        assertFalse(vm.previewText("lion roars").contains("sk-1"))
        search()
        assertTrue(vm.aiUsedAi)
        val sent = ai.takeRequest()
        assertEquals(listOf("/v1/chat/completions", "Bearer sk-1", "json_object"), listOf(sent.path,
            sent.getHeader("Authorization"), JSONObject(sent.body.readUtf8()).getJSONObject("response_format").getString("type")))

        // cloudDailyLimit is 1 and one cloud call has been made, so this search is refused by the
        // limit and requestCount stays 1.
        search()
        assertEquals(vm.t("ai_fallback", "e" to vm.t("ai_err_limit")), vm.aiNoAiNote)
        assertEquals(1, ai.requestCount)
    }
}
