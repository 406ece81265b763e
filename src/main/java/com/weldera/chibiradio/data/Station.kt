/*
 * Station describes one radio station and is built from two JSON shapes. fromApi reads raw API
 * records and normalizes them by trimming text, collapsing whitespace in names, fixing the case of
 * codec, language and country code, and parsing numeric fields that may arrive as strings.
 * fromJson reads back the keys that toJson writes, so a saved station survives a round trip. Both
 * parsers share splitTags for tag cleanup, and derived properties choose the playable URL and
 * decide whether a record is usable.
 */
package com.weldera.chibiradio.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** A radio station. */
data class Station(
    val uuid: String,
    val name: String,
    val url: String = "",
    val urlResolved: String = "",
    val favicon: String = "",
    val homepage: String = "",
    val tags: List<String> = emptyList(),
    val bitrate: Int = 0,
    val codec: String = "",
    val hls: Boolean = false,
    val votes: Int = 0,
    val clickcount: Int = 0,
    val state: String = "",
    val language: String = "",
    val country: String = "",
    val countrycode: String = "",
) {
    /** True when the uuid carries [CUSTOM_PREFIX]. */
    val isCustom: Boolean get() = uuid.startsWith(CUSTOM_PREFIX)

    /** The best URL to actually play. */
    val streamUrl: String get() = if (urlResolved.isBlank()) url else urlResolved

    /**
     * A station that has only url still passes, because streamUrl falls back to url when
     * urlResolved is blank.
     */
    val isValid: Boolean get() = uuid.isNotBlank() && name.isNotBlank() && streamUrl.isNotBlank()

    /**
     * This is recomputed from tags on every read and is not stored.
     */
    val genres: List<String> get() = Genres.stationGenres(tags)

    /**
     * The keys written here, such as url_resolved, are the ones fromJson expects when reading the
     * cache.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("uuid", uuid)
        .put("name", name)
        .put("url", url)
        .put("url_resolved", urlResolved)
        .put("favicon", favicon)
        .put("homepage", homepage)
        .put("tags", JSONArray(tags))
        .put("bitrate", bitrate)
        .put("codec", codec)
        .put("hls", hls)
        .put("votes", votes)
        .put("clickcount", clickcount)
        .put("state", state)
        .put("language", language)
        .put("country", country)
        .put("countrycode", countrycode)

    companion object {
        /** [uuid] prefix marking custom stations. */
        const val CUSTOM_PREFIX = "custom:"

        /** Split a raw tags field (JSONArray or comma string) into clean tags. */
        fun splitTags(raw: Any?): List<String> {
            // Array items are read with optString, and any other value is stringified and split on
            // commas, so "Jazz, jazz ,Blues" yields [jazz, blues].
            val items = when (raw) {
                is JSONArray -> (0 until raw.length()).map { raw.optString(it) }
                // A missing tags value yields no tags.
                null -> emptyList()
                else -> raw.toString().split(",")
            }
            // The LinkedHashSet drops duplicates while keeping tags in first-seen order.
            val seen = LinkedHashSet<String>()
            for (t in items) {
                // Locale.ROOT keeps the lowercasing independent of the device locale, so the
                // Turkish dotted i, for example, does not change results.
                val clean = t.trim().lowercase(Locale.ROOT)
                if (clean.isNotEmpty()) seen.add(clean)
            }
            return seen.toList()
        }

        // A JSON null becomes an empty string rather than the literal text "null" that optString
        // would return.
        private fun str(obj: JSONObject, key: String): String =
            if (obj.isNull(key)) "" else obj.optString(key, "").trim()

        private fun int(obj: JSONObject, key: String): Int {
            // Numbers are read as strings, so "128.0" gives 128, and a missing key falls back to
            // "0".
            val raw = obj.optString(key, "0")
            // Text that is not numeric gives 0, and toInt truncates toward zero.
            return raw.toDoubleOrNull()?.toInt() ?: 0
        }

        /** A station from a raw API record. */
        fun fromApi(d: JSONObject): Station = Station(
            uuid = str(d, "stationuuid"),
            name = str(d, "name").split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" "),
            url = str(d, "url"),
            urlResolved = str(d, "url_resolved"),
            favicon = str(d, "favicon"),
            homepage = str(d, "homepage"),
            tags = splitTags(if (d.isNull("tags")) null else d.opt("tags")),
            bitrate = int(d, "bitrate"),
            codec = str(d, "codec").uppercase(Locale.ROOT),
            hls = int(d, "hls") != 0,
            votes = int(d, "votes"),
            clickcount = int(d, "clickcount"),
            state = str(d, "state"),
            language = str(d, "language").lowercase(Locale.ROOT),
            country = str(d, "country"),
            countrycode = str(d, "countrycode").uppercase(Locale.ROOT),
        )

        /** A station from the on-disk cache (same shape [toJson] writes). */
        fun fromJson(d: JSONObject): Station = Station(
            uuid = d.optString("uuid", d.optString("stationuuid", "")),
            name = d.optString("name", ""),
            url = d.optString("url", ""),
            urlResolved = d.optString("url_resolved", ""),
            favicon = d.optString("favicon", ""),
            homepage = d.optString("homepage", ""),
            tags = splitTags(d.opt("tags")),
            bitrate = d.optInt("bitrate", 0),
            codec = d.optString("codec", ""),
            hls = d.optBoolean("hls", false),
            votes = d.optInt("votes", 0),
            clickcount = d.optInt("clickcount", 0),
            state = d.optString("state", ""),
            language = d.optString("language", ""),
            country = d.optString("country", ""),
            countrycode = d.optString("countrycode", ""),
        )
    }
}
