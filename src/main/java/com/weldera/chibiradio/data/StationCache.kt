package com.weldera.chibiradio.data

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The station list disk cache. This class only touches disk; the clock is
 * injectable.
 */
class StationCache(
    private val file: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** The stations and their timestamp, or empty stations and null. */
    @Throws(JSONException::class)
    fun load(): Pair<List<Station>, Long?> {
        // A null read yields no stations and no timestamp.
        val data = JsonFile.read(file) ?: return emptyList<Station>() to null
        val arr = data.optJSONArray("stations") ?: JSONArray()
        // Entries that are not objects, or that fail isValid, are dropped.
        val stations = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it)?.let(Station::fromJson) }
            .filter { it.isValid }
        // No timestamp or an empty list means treat the cache as absent.
        val timestamp = if (data.has("saved_at") && stations.isNotEmpty()) {
            // Throws JSONException when saved_at is not numeric.
            data.getLong("saved_at")
        } else {
            null
        }
        return stations to timestamp
    }

    /** Write [stations] as the cache and return the timestamp saved. */
    fun save(stations: List<Station>): Long {
        // The same value is saved and returned, so callers can pass it straight to isFresh.
        val now = clock()
        val data = JSONObject()
            .put("version", 1)
            .put("saved_at", now)
            .put("stations", JSONArray(stations.map { it.toJson() }))
        JsonFile.write(file, data)
        return now
    }

    /** True when [savedAt] exists and is under [TTL_MS] old. */
    fun isFresh(savedAt: Long?): Boolean {
        if (savedAt == null) return false
        val age = clock() - savedAt
        // A future savedAt gives a negative age and counts as stale.
        return age in 0 until TTL_MS
    }

    companion object {
        /** Cache time-to-live: 24 hours. */
        const val TTL_MS = 24L * 60L * 60L * 1000L
    }
}
