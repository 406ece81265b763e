package com.weldera.chibiradio.data

/**
 * One catalog search: the filters of /json/stations/search plus paging. A data class, so equal
 * queries share one entry in the view model's result memory.
 */
data class SearchQuery(
    val name: String = "",
    val tag: String = "",
    /** ISO 3166-1 code, as the country facets carry it. */
    val countrycode: String = "",
    val language: String = "",
    val state: String = "",
    val codec: String = "",
    /** 0 sets no floor. */
    val bitrateMin: Int = 0,
    val httpsOnly: Boolean = false,
    val order: String = "clickcount",
    /** A page that reaches [limit] means more may follow. */
    val limit: Int = 50,
    val offset: Int = 0,
) {
    /** True when no filter is set; paging, order and [httpsOnly] alone do not make a search. */
    fun isEmpty(): Boolean =
        listOf(name, tag, countrycode, language, state, codec).all { it.isBlank() } && bitrateMin <= 0

    /** Query parameters of /json/stations/search; blank filters are left out. */
    fun params(): Map<String, String> = buildMap {
        listOf("name" to name, "tag" to tag, "countrycode" to countrycode, "language" to language,
            "state" to state, "codec" to codec).forEach { (k, v) ->
            val c = clean(v, 100)
            if (c.isNotEmpty()) put(k, c)
        }
        if (bitrateMin > 0) put("bitrateMin", bitrateMin.toString())
        if (httpsOnly) put("is_https", "true")
        putAll(RadioBrowserClient.STATIONS_PARAMS)
        if (order.isNotBlank()) put("order", order)
        put("offset", offset.coerceAtLeast(0).toString())
        put("limit", limit.toString())
    }

    companion object {
        /** Control characters and runs of white space become one space; the result is trimmed and
         * cut to [max] characters. */
        fun clean(s: String, max: Int): String =
            s.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim().take(max).trim()
    }
}
