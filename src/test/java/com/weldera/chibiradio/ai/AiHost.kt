package com.weldera.chibiradio.ai

import android.os.Looper
import com.weldera.chibiradio.data.RadioBrowserClient
import com.weldera.chibiradio.ui.AppViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AppViewModel as the app makes it; its catalog client, bound to the fixed Radio Browser hosts, is
 *  pointed at [catalog] as RadioBrowserClientTest points one. */
internal fun aiVm(catalog: MockWebServer? = null) = AppViewModel(RuntimeEnvironment.getApplication()).also { vm ->
    if (catalog != null) AppViewModel::class.java.getDeclaredField("client").run {
        isAccessible = true
        set(vm, RadioBrowserClient(resolver = { listOf("localhost:${catalog.port}") }, scheme = "http", shuffle = false))
    }
}

/** Runs the main looper (where viewModelScope resumes) until [done], for at most 10 s. */
internal fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A reply of an OpenAI-compatible server (cloud or local) carrying [content]. */
internal fun openAiReply(content: String) = MockResponse().setBody(JSONObject().put("choices",
    JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content)))).toString())
