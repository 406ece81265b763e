/*
 * Talks to an OpenAI-compatible HTTP service. listModels fetches the model ids, and chat posts one
 * non-streaming completion. Both build requests through req, which adds the bearer key, and both
 * pass the status through check. Any other exception is rethrown as cloud_down with the
 * exception's class name.
 */
package com.weldera.chibiradio.ai

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI-compatible cloud provider: GET {base}/models, POST {base}/chat/completions.
 */
class CloudProvider(
    baseUrl: String,
    var model: String,
    private val key: String,
    private val http: OkHttpClient = client(90L),
) : Provider {
    val baseUrl: String

    init {
        val base = normalizeUrl(baseUrl)
        // Plain http is upgraded to https unless the host is local.
        this.baseUrl =
            if (base.startsWith("http://") && hostOf(base) !in setOf("127.0.0.1", "localhost")) {
                "https://" + base.removePrefix("http://")
            } else base
    }

    override val isCloud get() = true

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(baseUrl + path).header("User-Agent", "ChibiRadio/1.1")
        // A blank key throws cloud_no_key before any network call is made.
        if (key.isBlank()) throw AIError("cloud_no_key")
        b.header("Authorization", "Bearer $key")
        return b
    }

    /**
     * For example, 401 or 403 gives cloud_auth, 404 gives no_model with the current model, and 500
     * gives cloud_down with "500". Codes below 400 pass.
     */
    private fun check(code: Int) {
        when {
            code == 401 || code == 403 -> throw AIError("cloud_auth")
            code == 404 -> throw AIError("no_model", model)
            code >= 400 -> throw AIError("cloud_down", code.toString())
        }
    }

    override fun listModels(): List<String> = try {
        http.newCall(req("/models").build()).execute().use { r ->
            check(r.code)
            // A response without a "data" array yields an empty list. Empty ids are dropped and
            // the rest are sorted.
            val data = JSONObject(r.body!!.string()).optJSONArray("data") ?: JSONArray()
            (0 until data.length()).map { data.getJSONObject(it).optString("id") }
                .filter { it.isNotEmpty() }.sorted()
        }
    } catch (e: AIError) {
        // Rethrown as is, so that the specific kinds from check are not turned into cloud_down.
        throw e
    } catch (e: Exception) {
        throw AIError("cloud_down", e.javaClass.simpleName)
    }

    override fun chat(messages: List<Pair<String, String>>, wantJson: Boolean): String {
        // A blank model fails before any payload is built.
        if (model.isBlank()) throw AIError("no_model")
        val payload = JSONObject()
            .put("model", model).put("messages", messagesJson(messages))
            .put("temperature", 0.3).put("stream", false)
        if (wantJson) payload.put("response_format", JSONObject().put("type", "json_object"))
        try {
            http.newCall(
                req("/chat/completions")
                    .post(payload.toString().toRequestBody(JSON_TYPE))
                    .build()
            ).execute().use { r ->
                check(r.code)
                // Only the first choice's message content is used. A missing key throws a JSON
                // exception, which ends up as cloud_down.
                val content = JSONObject(r.body!!.string())
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
                return stripThinking(content)
            }
        } catch (e: AIError) {
            throw e
        } catch (e: Exception) {
            throw AIError("cloud_down", e.javaClass.simpleName)
        }
    }

    /**
     * The key is masked so that printing the provider never shows it.
     */
    override fun toString() = "CloudProvider($baseUrl, $model, key=***)"
}
