/*
 * Talks to one OpenAI-style /v1 endpoint, either local or cloud, with no retry across addresses.
 * The constructor settles `baseUrl`, moving cloud hosts that are not local from http to https.
 * Every request goes through `req`, which checks the address and key and adds a Bearer header.
 * `check` turns HTTP status codes into `AIError` codes. `listModels` and `chat` map exceptions the
 * same way: an `AIError` passes through, an unknown host becomes `no_net`, and anything else
 * becomes `cloud_down` or `local_down` with the exception's class name.
 */
package com.weldera.chibiradio.ai

import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any server speaking the OpenAI /v1 API, local or cloud.
 * Local and cloud differ only in auth and timeouts.
 */
class OpenAiCompatibleProvider(
    baseUrl: String,
    var model: String,
    private val key: String,
    override val isCloud: Boolean,
    http: OkHttpClient? = null,
) : Provider {

    val baseUrl: String
    /**
     * An injected client is used as given; otherwise cloud calls time out after 30 seconds and
     * local ones after 60.
     */
    private val http: OkHttpClient = http ?: OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .callTimeout(if (isCloud) 30 else 60, TimeUnit.SECONDS)
        .readTimeout(if (isCloud) 30 else 60, TimeUnit.SECONDS)
        .build()

    override val label get() = hostOf(baseUrl)

    init {
        var u = normalizeUrl(baseUrl).trimEnd(*charArrayOf()).removeSuffix("").trimEnd(*charArrayOf())
        // Never send a key in clear text to a remote host.
        if (isCloud && u.startsWith("http://") && hostOf(u) !in setOf("", "localhost")) {
            u = "https://" + u.removePrefix("http://")
        }
        this.baseUrl = u
    }

    private fun req(path: String): Request.Builder {
        // Runs inside the callers' try blocks, so these errors reach them as `AIError` and are not
        // wrapped as down.
        if (baseUrl.isEmpty()) throw AIError("no_address")
        if (isCloud && key.isBlank()) throw AIError("cloud_no_key")
        val b = Request.Builder().url(baseUrl + path).header("User-Agent", "ChibiRadio/1.1")
        // Also sent to local servers whenever a key is given, even though only cloud requires one.
        if (key.isNotBlank()) b.header("Authorization", "Bearer $key")
        return b
    }

    private fun down(detail: String) = AIError(if (isCloud) "cloud_down" else "local_down", detail)

    /**
     * Auth codes are matched before the general ≥400 rule; for example 500 becomes `down("500")`,
     * and codes under 400 pass.
     */
    private fun check(code: Int) {
        when {
            code == 401 || code == 403 -> throw AIError("cloud_auth")
            code == 404 -> throw AIError("no_model", model)
            code == 429 -> throw AIError("limit", "429")
            code >= 400 -> throw down(code.toString())
        }
    }

    override fun listModels(): List<String> = try {
        http.newCall(req("/v1/models").build()).execute().use { r ->
            check(r.code)
            val arr = JSONObject(r.body!!.string()).optJSONArray("data") ?: JSONArray()
            (0 until arr.length()).map { arr.getJSONObject(it).optString("") }
                .filter { it.isNotEmpty() }.sorted()
        }
    } catch (e: AIError) { throw e }
    catch (e: UnknownHostException) { throw AIError("no_net") }
    catch (e: Exception) { throw down(e.javaClass.simpleName) }

    /**
     * For a local server, `wantJson` changes nothing in the body.
     */
    fun body(messages: List<Pair<String, String>>, wantJson: Boolean): JSONObject =
        JSONObject()
            .put("model", model)
            .put("messages", messagesJson(messages))
            .put("temperature", 0.3)
            .put("stream", false)
            .put("max_tokens", MAX_TOKENS)
            // response_format is only sent to cloud backends.
            .also { if (wantJson && isCloud) it.put("response_format", JSONObject().put("type", "json_object")) }

    override fun chat(messages: List<Pair<String, String>>, wantJson: Boolean): String {
        // Checked outside the try, so this surfaces directly as `no_model`.
        if (model.isBlank()) throw AIError("no_model")
        val encoded = body(messages, wantJson).toString()
        try {
            return http.newCall(req("/v1/chat/completions")
                .post(encoded.toRequestBody(JSON_TYPE)).build()
            ).execute().use { r ->
                check(r.code)
                // Only the first choice is read; an empty `choices` array throws, which is
                // reported as down.
                val text = JSONObject(r.body!!.string())
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
                stripThinking(text)
            }
        } catch (e: AIError) { throw e }
        catch (e: UnknownHostException) { throw AIError("no_net") }
        catch (e: Exception) { throw down(e.javaClass.simpleName) }
    }

    /**
     * Hides the key when the provider is printed or logged.
     */
    override fun toString() = "OpenAiCompatibleProvider($baseUrl, $model, cloud=$isCloud, key=***)"
}
