/*
 * Holds one AI log record and converts it to and from a JSON object with one-letter keys. fromJson
 * uses opt getters, so missing keys become 0, false or empty. Entries with empty text are written
 * without the x key, and a missing x reads back as empty text.
 */
package com.weldera.chibiradio.ai

import org.json.JSONObject

data class AiLogEntry(
    val timeMs: Long,
    val provider: String,
    val cloud: Boolean,        // ушло ли в интернет
    val purpose: String,
    val reqChars: Int,
    val respChars: Int,
    val ok: Boolean,
    val error: String = "",
    // Необязательный текст: в JSON пишется только непустой, в старых записях поля нет.
    val text: String = ""
) {
    fun toJson() = JSONObject().put("t", timeMs).put("p", provider).put("c", cloud)
        .put("u", purpose).put("q", reqChars).put("r", respChars).put("ok", ok).put("e", error)
        .also { if (text.isNotEmpty()) it.put("x", text) }

    companion object {
        fun fromJson(o: JSONObject) = AiLogEntry(
            o.optLong("t"), o.optString("p"), o.optBoolean("c"),
            o.optString("u"), o.optInt("q"), o.optInt("r"),
            o.optBoolean("ok"), o.optString("e"), o.optString("x")
        )
    }
}
