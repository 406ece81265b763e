package com.weldera.chibiradio.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted browse facets, stored as one JSON file keyed by [kind].
 */
class FacetCache(
    private val file: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val TTL_MS: Long = 7 * 24 * 60 * 60 * 1000L   // 7 days
    }

    /** Fresh cached list, or null when missing / expired / unreadable / empty. */
    fun load(kind: String): List<Facet>? {
        val entry = JsonFile.read(file)?.optJSONObject(kind) ?: return null
        val age = clock() - entry.optLong("saved_at", 0L)
        // Negative age (saved_at ahead of the clock) counts as expired, as does an age of exactly
        // TTL_MS; a missing saved_at reads as 0, so it is expired too.
        if (age !in 0 until TTL_MS) return null
        // An empty list is reported as a miss, like a missing entry.
        return entry.optJSONArray("items")?.let(::parseFacets)?.takeIf { it.isNotEmpty() }
    }

    /** Last-known list regardless of age. */
    fun loadAny(kind: String): List<Facet> =
        JsonFile.read(file)?.optJSONObject(kind)?.optJSONArray("items")
            ?.let(::parseFacets).orEmpty()

    fun save(kind: String, items: List<Facet>) {
        // Read-modify-write keeps the other kinds' entries in the file.
        val root = JsonFile.read(file) ?: JSONObject()
        root.put(kind, JSONObject()
            .put("saved_at", clock())
            .put("items", JSONArray(items.map { it.toJson() })))
        JsonFile.write(file, root)
    }

    private fun parseFacets(array: JSONArray): List<Facet> =
        (0 until array.length())
            .mapNotNull { array.optJSONObject(it)?.let(Facet::fromJson) }
}
