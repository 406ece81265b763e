/*
 * Tracks listening time per station uuid in a map loaded from a JSON file at construction and
 * written back only by save or clear. add sums seconds into each entry and refreshes its name,
 * tags and last-played time from the clock.
 */
package com.weldera.chibiradio.data

import java.io.File
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

/** {version, stations:{uuid:{name,tags,seconds,plays,last}}} */
class History(private val file: File, private val clock: () -> Long = System::currentTimeMillis) {
    val items = LinkedHashMap<String, JSONObject>()

    init {
        val root: JSONObject? = JsonFile.read(file)
        val map = root?.optJSONObject("stations")
        if (map != null) for (k in map.keys()) map.optJSONObject(k)?.let { items[k] = it }
    }

    fun add(st: Station, seconds: Double) {
        // Blank uuids and zero or negative durations are dropped before any entry is created.
        if (st.uuid.isBlank() || seconds <= 0.0) return
        val e = items.getOrPut(st.uuid) { JSONObject().put("seconds", 0.0).put("plays", 0) }
        e.put("name", st.name).put("tags", JSONArray(st.tags))
        // For example, adding 30.0 then 12.5 seconds stores 42.5.
        e.put("seconds", e.optDouble("seconds", 0.0) + seconds).put("last", clock())
    }
    fun seconds(uuid: String): Double = items[uuid]?.optDouble("seconds", 0.0) ?: 0.0
    fun tags(uuid: String): List<String> = items[uuid]?.optJSONArray("tags")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

    fun save() {
        val s = JSONObject(); items.forEach { (k, v) -> s.put(k, v) }
        JsonFile.write(file, JSONObject().put("version", 1).put("stations", s))
    }
    fun clear() { items.clear(); save() }
}
