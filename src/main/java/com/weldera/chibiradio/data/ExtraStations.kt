package com.weldera.chibiradio.data

import org.json.JSONArray

/**
 * Radio stations that are not published to the community Radio Browser directory but still belong in
 * results. When a query matches one of these, it is always included alongside (and listed above) the
 * API results.
 *
 * To add a local station, insert an object into the [BUILTIN_JSON] array below (or swap that constant
 * for a bundled asset if you plan to grow this list to many entries). Each object is read via
 * [Station.fromJson]. Use a uuid with the [PREFIX] so it can never collide with (and be
 * confused for) a Radio Browser station, and so [isLocal] can tell them apart.
 *
 * Two extra, optional per-entry keys drive *search*:
 *  - `"aliases": ["Радіо Кардан", "Кардан"]` — extra substrings a query can match; merged with
 *    [DEFAULT_ALIASES] keyed by uuid
 *  - (country filtering uses `countrycode`, e.g. `"UA"`, via [forCountry] — no separate list needed)
 *
 * Ships with Radio Kardan as an example.
 */
object ExtraStations {

    /**
     * Built-in stations + their search aliases, in one place. Edit this to add/change local stations.
     * Each row mirrors a normal radio-browser entry (same fields [Station.fromJson] reads) plus an
     * optional `"aliases"` list for search.
     */
    const val BUILTIN_JSON = """
[
  {
    "uuid": "local:kardan",
    "name": "Радіо Кардан",
    "url": "https://myradio24.org/scultio",
    "url_resolved": "https://myradio24.org/scultio",
    "favicon": "https://kardan.online/wp-content/uploads/2023/06/kardan.png",
    "homepage": "https://kardan.online/",
    "tags": ["rock"],
    "bitrate": 128,
    "codec": "MP3",
    "hls": false,
    "votes": 0,
    "clickcount": 0,
    "state": "",
    "language": "ukrainian",
    "country": "Ukraine",
    "countrycode": "UA",
    "aliases": ["Radio Kardan", "Kardan", "Кардан"]
  }
]
"""

    /** Prefix for local-station uuids; see [isLocal]. */
    const val PREFIX = "local:"

    /** Built-in aliases, merged into the loaded set before [parse]'s entries, so JSON entries override them. */
    private val DEFAULT_ALIASES: Map<String, List<String>> = mapOf(
        "local:kardan" to listOf("Radio Kardan", "Kardan", "\u041A\u0430\u0440\u0434\u0430\u043D", "\u0420\u0430\u0434\u0456\u043E \u041A\u0430\u0440\u0434\u0430\u043D")
    )

    fun isLocal(uuid: String): Boolean = uuid.startsWith(PREFIX)

    data class Loaded(
        val stations: List<Station>,
        /** uuid -> aliases used for fuzzy search matching on top of name/homepage. */
        val aliases: Map<String, List<String>>
    )

    /** Parse [raw] (a JSON array; see class KDoc) into stations + aliases, skipping invalid entries. */
    fun parse(raw: String): Loaded {
        val arr = JSONArray(raw)
        val stations = mutableListOf<Station>()
        // A JSON "aliases" list replaces the default list for the same uuid rather than adding to
        // it.
        val aliases = HashMap<String, List<String>>(DEFAULT_ALIASES)   // built-in aliases; entries from JSON override if present
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val obj = arr.optJSONObject(i) ?: continue
            val station = Station.fromJson(obj)   // same parser as API results → consistent behaviour
            // Invalid stations are skipped before their aliases are recorded, so they add nothing
            // to search.
            if (!station.isValid) continue
            // Blank aliases are dropped, and an empty "aliases" array still replaces the defaults
            // with an empty list.
            obj.optJSONArray("aliases")?.let { a ->
                aliases[station.uuid] = (0 until a.length())
                    .map { a.optString(it) }.filter { it.isNotBlank() }
            }
            stations.add(station)
        }
        return Loaded(stations, aliases)
    }

    /**
     * Parsed once when this object is first used, so a malformed BUILTIN_JSON makes that first use
     * throw.
     */
    private val loaded = parse(BUILTIN_JSON)
    val ALL: List<Station> = loaded.stations
    val ALIASES: Map<String, List<String>> = loaded.aliases

    /** Local stations matching ISO country [code] (case-insensitive; fewer than 2 letters -> none). */
    fun forCountry(code: String): List<Station> {
        // Uppercase first, then keep only A–Z, so " ua " and "u-a" both become "UA" and "USA"
        // becomes "US".
        val key = code.trim().uppercase().filter { it in 'A'..'Z' }.take(2)
        if (key.length != 2) return emptyList()
        return ALL.filter { it.countrycode == key }
    }

    /** All local stations matching a non-empty [q], mirroring the API's AND semantics. */
    fun matching(q: SearchQuery): List<Station> =
        if (q.isEmpty()) emptyList() else ALL.filter { matches(it, q) }

    /**
     * True when [st] satisfies every set field of [q]: exact-ish code filters against the
     * station's own fields, and [SearchQuery.name] as a fuzzy substring against name + homepage +
     * the station's aliases (transliteration tolerance).
     */
    fun matches(st: Station, q: SearchQuery): Boolean {
        // Same normalisation as forCountry; a code with fewer than two letters applies no country
        // filter.
        val cc = q.countrycode.trim().uppercase().filter { it in 'A'..'Z' }.take(2)
        if (cc.length == 2 && st.countrycode != cc) return false
        val lang = q.language.trim().lowercase()
        // Only the query is lowercased, so a station's language must already be lowercase to
        // match.
        if (lang.isNotEmpty() && st.language != lang) return false
        val tag = q.tag.trim().lowercase()
        // Substring match in both directions: query "rock" matches tag "hardrock", and query
        // "punkrock" matches tag "rock".
        if (tag.isNotEmpty() && st.tags.none { it.contains(tag) || tag.contains(it) }) return false
        val codec = q.codec.trim()
        if (codec.isNotEmpty() && !st.codec.equals(codec, ignoreCase = true)) return false
        val state = q.state.trim()
        if (state.isNotEmpty() && !st.state.contains(state, ignoreCase = true)) return false
        if (q.bitrateMin > 0 && st.bitrate < q.bitrateMin) return false
        if (q.httpsOnly && !st.streamUrl.startsWith("https://", ignoreCase = true)) return false
        // The haystack is lowercased as well, so name matching ignores case.
        val name = SearchQuery.clean(q.name, 100).lowercase()
        if (name.isNotEmpty() && name !in haystack(st)) return false
        return true
    }

    /** Lowercased searchable text for a station: name + homepage + its aliases. */
    private fun haystack(st: Station): String = buildList {
        add(st.name)
        add(st.homepage)
        ALIASES[st.uuid]?.let { addAll(it) }
    }.joinToString(" ").lowercase()

    /**
     * Union of [api] and [extras], de-duplicated by uuid and by normalised stream url,
     * with extras listed first so curated/local stations lead the list.
     */
    fun merge(api: List<Station>, extras: List<Station>): List<Station> {
        val uuids = HashSet<String>()
        val urls = HashSet<String>()
        val out = ArrayList<Station>(api.size + extras.size)
        // Extras go first, so on a uuid or stream-url clash the extra is kept and the API copy
        // dropped.
        for (s in extras + api) {
            if (!s.isValid) continue
            val key = norm(s.streamUrl)
            // Stations with an empty normalised url are de-duplicated by uuid only.
            if (s.uuid in uuids || (key.isNotEmpty() && key in urls)) continue
            uuids.add(s.uuid)
            if (key.isNotEmpty()) urls.add(key)
            out.add(s)
        }
        return out
    }

    /** Country filter: API results + the curated [code] stations (curated stations keep priority on overlap). */
    fun mergeCountry(api: List<Station>, code: String): List<Station> =
        merge(api, forCountry(code))

    /**
     * Search: API results + matching curated stations. The curated set has no server-side paging,
     * so only the first page ([SearchQuery.offset] == 0) is merged; later pages pass through
     * unchanged.
     */
    fun mergeSearch(api: List<Station>, q: SearchQuery): List<Station> {
        // Curated stations are added only to the first page, so they never repeat on later pages.
        if (q.offset > 0) return api
        return merge(api, matching(q))
    }

    fun norm(url: String): String =
        url.trim().lowercase().removePrefix("https://").removePrefix("http://").trimEnd('/')
}
