package com.weldera.chibiradio.ai

import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

const val MAX_TOKENS = 400

internal val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

// Cloud presets keyed by lowercase id — value is (display name, base URL, default model).
val CLOUD_PRESETS: LinkedHashMap<String, Triple<String, String, String>> = linkedMapOf(
    "deepseek" to Triple("DeepSeek", "https://api.deepseek.com", "deepseek-chat"),
    "xai" to Triple("Grok (xAI)", "https://api.x.ai/v1", "grok-3-mini"),
    "openai" to Triple("OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
    "custom" to Triple("", "", ""),
)

/** Drop <think>…</think> reasoning blocks and trim. */
fun stripThinking(t: String): String =
    t.replace(Regex("<think>.*?</think>", RegexOption.DOT_MATCHES_ALL), "").trim()

/** Canonicalize to http:// + optional default port for a bare host. */
fun normalizeUrl(url: String, defaultPort: Int? = null): String {
    var u = url.trim().trimEnd('/')
    if (u.isEmpty()) return u
    if (!u.contains("://")) u = "http://$u"
    return if (defaultPort != null) {
        // A string URI cannot parse is returned as it is, with no port added.
        val uri = try { URI(u) } catch (t: Exception) { return u }
        if (uri.port == -1 && uri.scheme == "http") "$u:$defaultPort" else u
    } else u
}

/** Host of a URL, or "" when it has none or doesn't parse. */
fun hostOf(url: String): String = try {
    // A bare "example.com" parses as a relative URI with a null host, so it also yields "".
    URI(url).host ?: ""
} catch (t: Exception) {
    ""
}

internal fun messagesJson(m: List<Pair<String, String>>) =
    JSONArray(m.map { (r, c) -> JSONObject().put("role", r).put("content", c) })

// readSec is the AI read budget: connect stays snappy, but the read timeout is 3x it so reasoning models
// don't clip.
internal fun client(readSec: Long) = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(readSec * 3, TimeUnit.SECONDS)
    .build()
