package com.weldera.chibiradio.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A browsable category entry from the Radio Browser directory (e.g. a country, a language, a tag, ...)
 * with its station [count]. The [code] is the value read from the category's code field (e.g. an ISO
 * country code); it is empty when the category has no code field.
 */
data class Facet(val name: String, val code: String, val count: Int) {

    /**
     * Short keys n, c and k must stay in step with fromJson.
     */
    fun toJson(): JSONObject = JSONObject().put("n", name).put("c", code).put("k", count)

    companion object {
        // Missing keys default to an empty string or zero.
        fun fromJson(o: JSONObject): Facet = Facet(
            o.optString("n"), o.optString("c"), o.optInt("k")
        )

        /**
         * Parse a radio-browser facet array (/countries, /languages, /tags, ...) into Facets. Rows
         * with a blank cleaned [name] or a non-positive `stationcount` are dropped; [codeKey] is the
         * API field carrying the query code (null leaves the code empty). Rows whose code (or name,
         * when the code is empty) matches an earlier row case-insensitively are skipped, keeping the first.
         */
        fun parse(arr: JSONArray, codeKey: String?): List<Facet> {
            val out = ArrayList<Facet>()
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = SearchQuery.clean(o.optString("name", ""), 80)
                val code = codeKey?.let { o.optString(it, "").trim() }.orEmpty()
                val count = o.optInt("stationcount", 0)
                // Rejected rows are skipped before de-duplication, so they never claim a key.
                if (name.isEmpty() || count <= 0) continue
                // The de-duplication key is the code, or the name when there is no code,
                // lowercased, so "UA" and "ua" collapse and the first row wins.
                if (seen.add(code.ifEmpty { name }.lowercase())) out.add(Facet(name, code, count))
            }
            return out
        }
    }
}
