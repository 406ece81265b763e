/*
 * Asks an Ollama server for its model list and for chat replies, trying several candidate base
 * addresses in turn. Both calls record the address that answers in `url`. `chat` tries that
 * address first, and `label` reports it. `listModels` tries addresses in list order, using a
 * 6-second call limit for each. `chat` tries the remembered address first, then the rest, and
 * stops early only on an `AIError`. When no address works, both calls throw `local_down` with the
 * class name of the last exception, so neither has to run before the other.
 */
package com.weldera.chibiradio.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Ollama's own native API. Walks the candidate addresses; uses the first
 *  that responds, remembers it. */
class OllamaProvider(
    urls: List<String>,
    var model: String,
    private val http: OkHttpClient = client(60),
) : Provider {

    override val isCloud = false

    /**
     * Fixed at construction, so an all-blank input leaves this empty and every call throws
     * `no_address`.
     */
    val urls: List<String>
    /**
     * Set only after a successful HTTP status, and only by this class; null until some address has
     * answered.
     */
    var url: String? = null
        private set

    init {
        this.urls = urls.map { normalizeUrl(it, 11434) }.filter { it.isNotEmpty() }
    }

    /**
     * Before any address has answered, the label falls back to the first candidate, or to an empty
     * string when there are none.
     */
    override val label get() = hostOf(url ?: urls.firstOrNull().orEmpty())

    // -- models --

    override fun listModels(): List<String> {
        if (urls.isEmpty()) throw AIError("no_address")
        var lastErr: Exception? = null
        for (u in urls) {
            try {
                // Built per attempt so a dead address fails within 6 seconds; `newBuilder` keeps
                // the shared client's pool and other settings.
                val fast = http.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
                val req = Request.Builder().url("$u/api/tags")
                    .header("User-Agent", "ChibiRadio/1.1").build()
                fast.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    val text = r.body!!.string()
                    // Set before the body is parsed, so an address whose reply fails to parse is
                    // still recorded while the loop moves on.
                    url = u
                    val data = JSONObject(text)
                    val arr = data.optJSONArray("models") ?: JSONArray()
                    // For example, models [{name:"a", capabilities:["embedding"]}, {name:"b"}]
                    // give ["b"]: "a" lacks completion, and "b" has no capabilities section.
                    return (0 until arr.length())
                        .map { arr.getJSONObject(it) }
                        // Keep models that list the "completion" capability;
                        // a model with no "capabilities" section is kept too.
                        .filter { m ->
                            m.optJSONArray("capabilities")?.let { caps ->
                                (0 until caps.length()).any { caps.getString(it) == "completion" }
                            } ?: true
                        }
                        .map { it.optString("name", it.optString("model")) }
                        .filter { it.isNotEmpty() }
                }
            } catch (e: Exception) { lastErr = e }
        }
        throw AIError("local_down", lastErr?.javaClass?.simpleName ?: "")
    }

    // -- chat --

    override fun chat(messages: List<Pair<String, String>>, wantJson: Boolean): String {
        if (model.isBlank()) throw AIError("no_model")
        if (urls.isEmpty()) throw AIError("no_address")
        // With `url` = B and `urls` = [A, B, C], the order is [B, A, C]; with `url` null it is
        // just `urls`.
        val order = listOfNotNull(url) + urls.filter { it != url } // remembered first
        var lastErr: Exception? = null
        for (u in order) {
            val body = JSONObject()
                .put("model", model)
                .put("messages", messagesJson(messages))
                .put("stream", false)
                .put("options", JSONObject().put("temperature", 0.3).put("num_predict", MAX_TOKENS))
            if (wantJson) body.put("format", "json") // constrain to valid JSON
            try {
                val req = Request.Builder().url("$u/api/chat")
                    .header("User-Agent", "ChibiRadio/1.1").post(body.toString().toRequestBody(JSON_TYPE)).build()
                http.newCall(req).execute().use { r ->
                    if (r.code == 404) throw AIError("no_model", model)
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    url = u
                    // A reply without `message.content` raises a JSON exception, which is caught,
                    // so the next address is tried.
                    val text = JSONObject(r.body!!.string())
                        .getJSONObject("message").getString("content")
                    return stripThinking(text)
                }
            } catch (e: AIError) { throw e } // real problem, not address
            catch (e: Exception) { lastErr = e }
        }
        throw AIError("local_down", lastErr?.javaClass?.simpleName ?: "")
    }
}
