package com.weldera.chibiradio.rec

import com.weldera.chibiradio.data.JsonFile
import com.weldera.chibiradio.data.Station
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scheduled recordings, stored as one JSON file. The app, the alarm receiver and the recording
 * service each hold their own instance, so every change reloads the file first and saves at once.
 */
class Schedule(private val file: File) {

    val jobs = mutableListOf<Job>()

    init { load() }

    @Synchronized
    fun load() {
        jobs.clear()
        val arr = JsonFile.read(file)?.optJSONArray("jobs") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val st = o.optJSONObject("station")?.let(Station::fromJson) ?: continue
            jobs.add(Job(o.getString("id"), st, o.getLong("start"), o.getInt("minutes"),
                o.optString("status", Job.PENDING), o.optString("file")))
        }
    }

    private fun save() {
        val arr = JSONArray()
        jobs.forEach {
            arr.put(JSONObject().put("id", it.id).put("station", it.station.toJson())
                .put("start", it.startMs).put("minutes", it.durationMin)
                .put("status", it.status).put("file", it.file))
        }
        JsonFile.write(file, JSONObject().put("version", 1).put("jobs", arr))
    }

    @Synchronized
    fun add(st: Station, startMs: Long, minutes: Int): Job {
        load()
        val job = Job(UUID.randomUUID().toString(), st, startMs, minutes)
        jobs.add(job)
        save()
        return job
    }

    @Synchronized
    fun remove(id: String) { load(); if (jobs.removeAll { it.id == id }) save() }

    /** Sets a job's status, and its file once the recording has one. */
    @Synchronized
    fun update(id: String, status: String, file: String? = null) {
        load()
        val i = jobs.indexOfFirst { it.id == id }
        if (i < 0) return
        jobs[i] = jobs[i].copy(status = status, file = file ?: jobs[i].file)
        save()
    }

    /** Drops every job that no longer waits or runs. */
    @Synchronized
    fun clearFinished() {
        load()
        if (jobs.removeAll { it.status != Job.PENDING && it.status != Job.RUNNING }) save()
    }
}
