/*
 * Keeps the last MAX AI request records in a JSON file and counts today's cloud requests. Entries
 * load from the file's items array at construction. add appends, trims the oldest and rewrites the
 * whole file, and clear writes an empty array. Access to the list is synchronized.
 */
package com.weldera.chibiradio.ai

import com.weldera.chibiradio.data.JsonFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.TimeZone

/** Кольцо последних событий AI. */
class AiLog(
    private val file: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Часовой пояс для счётчика «сегодня». */
    private val tz: TimeZone = TimeZone.getDefault()
) {
    companion object { const val MAX = 300 }

    private val items = ArrayList<AiLogEntry>()

    init {
        val a = JsonFile.read(file)?.optJSONArray("items")
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { items.add(AiLogEntry.fromJson(it)) }
    }

    fun now() = clock()

    @Synchronized
    fun items(): List<AiLogEntry> = items.toList()

    @Synchronized
    fun add(e: AiLogEntry) {
        items.add(e)
        // Removes from the front, so the oldest entries go first: at 301 entries, the earliest is
        // dropped.
        while (items.size > MAX) items.removeAt(0)
        JsonFile.write(file, JSONObject().put("version", 1).put("items", JSONArray(items.map { it.toJson() })))
    }

    @Synchronized
    fun clear() {
        items.clear()
        JsonFile.write(file, JSONObject().put("version", 1).put("items", JSONArray()))
    }

    /** Номер дня для момента t с учётом tz. */
    private fun day(t: Long) = (t + tz.getOffset(t)) / 86_400_000L

    /** Обращений к облаку, дата которых совпадает с сегодняшней по tz. */
    @Synchronized
    fun cloudToday(): Int {
        // The local offset is added before dividing, so days split at local midnight: 22:00 UTC at
        // +3h counts as the next day.
        val today = day(clock())
        return items.count { it.cloud && day(it.timeMs) == today }
    }

}
