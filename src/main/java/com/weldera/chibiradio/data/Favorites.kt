package com.weldera.chibiradio.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted ordered favorites set, stored as one JSON file.
 */
class Favorites(private val file: File) {

    private val items = mutableListOf<Station>()

    init { load() }

    fun load() {
        items.clear()
        val arr = JsonFile.read(file)?.optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            val st = arr.optJSONObject(i)?.let(Station::fromJson) ?: continue
            // Skips blank uuids and later duplicates, so the first occurrence keeps its place.
            if (st.uuid.isNotBlank() && !contains(st.uuid)) items.add(st)
        }
    }

    private fun save() {
        val arr = JSONArray()
        // stationuuid and fallback_url are put last, overriding any same-named keys from toJson.
        items.forEach { arr.put(it.toJson().put("stationuuid", it.uuid).put("fallback_url", it.streamUrl)) }
        JsonFile.write(file, JSONObject().put("version", 1).put("items", arr))
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    fun items(): List<Station> = items.toList()

    fun contains(uuid: String): Boolean = items.any { it.uuid == uuid }

    fun add(st: Station) { if (!contains(st.uuid)) { items.add(st); save() } }

    fun remove(uuid: String) { if (items.removeAll { it.uuid == uuid }) save() }

    fun toggle(st: Station): Boolean =
        if (contains(st.uuid)) { remove(st.uuid); false } else { add(st); true }

    /**
     * Replace any stored favorite that also appears in [catalog] (matched by stationuuid) with the
     * catalog's copy — but only when the two differ. A favorite the catalog doesn't contain is left
     * exactly as saved. Persists once if anything changed.
     */
    fun refreshFrom(catalog: List<Station>) {
        // If the catalog repeats a uuid, the last copy wins.
        val fresh = catalog.associateBy { it.uuid }
        var changed = false
        for (i in items.indices) {
            val candidate = fresh[items[i].uuid] ?: continue
            // No write happens when every match already equals the stored copy.
            if (candidate == items[i]) continue
            items[i] = candidate
            changed = true
        }
        if (changed) save()
    }
}
