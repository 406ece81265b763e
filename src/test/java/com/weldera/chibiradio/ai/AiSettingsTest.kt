/*
 * Drives the calls the settings screen makes on AppViewModel: loadModels with a dead main address
 * and a live extra one, then testConnection in cloud mode as the key is missing, refused and
 * deleted. The model list must come from whichever address answers. Only the refused key reaches
 * the server, so two requests are counted in all.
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

/** AI settings as the settings screen drives them: the server's model list over both addresses, the
 *  connection test with the cloud key pasted, refused and deleted. */
@RunWith(RobolectricTestRunner::class)
class AiSettingsTest {
    @get:Rule val host = HostRule()
    private val ai = MockWebServer()

    @After
    fun stop() = ai.shutdown()

    @Test
    fun modelsAreListedFromTheAddressThatAnswersAndTheTestReportsTheKeysFate() {
        // The embedding-only model is dropped, while the entry with just a "model" field and no
        // capabilities is kept, leaving two.
        ai.enqueue(MockResponse().setBody("""{"models":[{"name":"chat:1","capabilities":["completion"]},
            {"name":"embed:1","capabilities":["embedding"]},{"model":"old:1"}]}"""))
        val vm = aiVm()
        val st = vm.settings.apply { aiMode = "local"; aiLocalUrl = "http://localhost:1"; aiExtraUrl = "localhost:${ai.port}" }
        vm.loadModels(st.aiLocalUrl, st.aiExtraUrl)
        settle { vm.models.isNotEmpty() }
        assertEquals(listOf("chat:1", "old:1"), vm.models)
        assertEquals(vm.t("models_found", "n" to 2), vm.modelsStatus)
        assertEquals("/api/tags", ai.takeRequest().path)

        // With the extra address cleared only port 1 remains, and the failure status names that
        // URL.
        st.aiExtraUrl = ""
        vm.loadModels(st.aiLocalUrl, st.aiExtraUrl)
        settle { vm.modelsStatus == vm.t("ai_err_local_down", "u" to "http://localhost:1") }

        var said = ""
        fun test() { said = ""; vm.testConnection { said = it }; settle { said.isNotEmpty() } }
        st.apply { aiMode = "cloud"; aiCloudUrl = "http://localhost:${ai.port}"; cloudConsent = true }
        test()
        assertEquals(vm.t("ai_err_cloud_no_key"), said)
        vm.secrets.set("sk-bad")
        ai.enqueue(MockResponse().setResponseCode(401))
        test()
        assertEquals(vm.t("ai_err_cloud_auth"), said)
        val sent = ai.takeRequest()
        // The 401 becomes ai_err_cloud_auth; the test call went to /v1/models with the key as a
        // Bearer token.
        assertEquals("/v1/models" to "Bearer sk-bad", sent.path to sent.getHeader("Authorization"))
        vm.secrets.delete()
        test()
        assertEquals(vm.t("ai_err_cloud_no_key"), said)
        assertEquals(2, ai.requestCount)
    }
}
