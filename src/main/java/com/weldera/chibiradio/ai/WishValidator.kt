package com.weldera.chibiradio.ai

import org.json.JSONArray
import org.json.JSONObject

/** Validate an untrusted AI "wish" against fixed allowlists at the trust boundary
 * (hallucinated fields must never reach the radio layer). */
object WishValidator {
    private const val MAX_ITEMS = 8
    private const val MAX_LEN = 40

    val KEYS = setOf("tags", "cities", "words", "language", "mood", "country", "countrycode", "order")
    val MOODS = setOf("calm", "energetic", "news", "kids")
    val ORDERS = setOf("votes", "clickcount", "bitrate", "random")
    /**
     * The first char must be a letter or digit, so "-x" or "'a" fails; after that, only letters,
     * digits, space and ' & + . - are allowed.
     */
    private val SAFE = Regex("^[\\p{L}\\p{N}][\\p{L}\\p{N} '&+.-]*$") // no brackets/quotes/newlines
    private val EMPTY = setOf("", "empty", "none", "null", "n/a", "-", "any", "unknown")

    /** One wish value: trim/lower/collapse-space, reject control+punct chars and empty/"any" words. */
    fun value(v: String): String? {
        val t = v.trim().lowercase().replace(Regex("\\s+"), " ")
        // Lowercasing comes first, so "None" and " N/A " both give null; the 40-char limit is
        // checked after whitespace is collapsed.
        if (t in EMPTY || t.length > MAX_LEN || !SAFE.matches(t)) return null
        return t
    }

    /** A list field (cities/words/tags): accept a JSON array or a bare string; sanitize+dedupe, cap count. */
    fun list(v: Any?): List<String> {
        val raw = when (v) {
            is JSONArray -> (0 until v.length()).mapNotNull { v.opt(it) as? String }
            is String -> listOf(v)
            else -> emptyList()
        }
        // Dedupe runs after normalizing and before the cap, so "Jazz" and "jazz " merge and
        // duplicates never use up the 8 slots.
        return raw.mapNotNull { value(it) }.distinct().take(MAX_ITEMS)
    }

    /**
     * A missing key, a non-string value or a rejected value all give "".
     */
    private fun str(d: JSONObject, k: String) = value(d.opt(k) as? String ?: "") ?: ""

    /** Build a safe Wish from a parsed AI JSON object. Drops any unknown key (defense-in-depth) —
     * parsing into this typed object structurally cannot reach the radio layer's search/nowPlaying. */
    fun from(d: JSONObject): Assistant.Wish {
        // str() has already lowercased the value, so "US" passes as "us".
        val cc = str(d, "countrycode").takeIf { it.matches(Regex("^[a-z]{2}$")) } ?: ""
        return Assistant.Wish(
            tags = list(d.opt("tags")),
            cities = list(d.opt("cities")),
            words = list(d.opt("words")),
            language = str(d, "language").takeIf { s -> s.none { !it.isLetter() && it != ' ' } } ?: "",
            mood = str(d, "mood").takeIf { it in MOODS } ?: "",
            country = str(d, "country"),
            countrycode = cc,
            order = str(d, "order").takeIf { it in ORDERS } ?: "",
        )
    }
}
