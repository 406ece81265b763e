/*
 * Saves and loads per-recording track markers as JSON, lists recordings, and cuts a recording into
 * separate files at its markers. Markers live in a private "markers" folder keyed by the
 * recording's name. split reads them back through loadMarkers, so they must be saved under the
 * same name that list reports. It turns sorted marker offsets into byte spans, then streams the
 * recording once, skipping gaps and copying each span into a new MediaStoreSink file.
 */
package com.weldera.chibiradio.rec

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Listing of recordings, their track markers and splitting at those markers. */
object Tracks {

    data class RecFile(val name: String, val uri: Uri, val size: Long, val dateMs: Long)

    /**
     * Calls mkdirs on every lookup, so the folder exists before the first write.
     */
    private fun markersFile(ctx: Context, name: String): File =
        File(File(ctx.filesDir, "markers").apply { mkdirs() }, "$name.json")

    fun saveMarkers(context: Context, name: String, markers: List<TrackMarker>) {
        val arr = JSONArray()
        for (m in markers)
            arr.put(JSONObject().put("offset", m.offset).put("time", m.timeSec)
                .put("title", m.title))
        markersFile(context, name)
            .writeText(JSONObject().put("file", name).put("markers", arr).toString(1))
    }

    /**
     * A missing file, malformed JSON or absent key yields an empty list. A missing "time" becomes
     * NaN through optDouble.
     */
    fun loadMarkers(context: Context, name: String): List<TrackMarker> = try {
        val arr = JSONObject(markersFile(context, name).readText()).getJSONArray("markers")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { TrackMarker(it.getLong("offset"), it.optDouble("time"), it.getString("title")) }
    } catch (e: Exception) { emptyList() }

    fun list(context: Context): List<RecFile> {
        val out = mutableListOf<RecFile>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val coll = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED)
            // Matches any relative path containing Music/REC_FOLDER/, newest first.
            context.contentResolver.query(coll, proj,
                "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
                arrayOf("%${Environment.DIRECTORY_MUSIC}/$REC_FOLDER/%"),
                "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use { c ->
                while (c.moveToNext())
                    // Column indexes follow the proj order. DATE_ADDED is in seconds, so it is
                    // scaled to milliseconds.
                    out.add(RecFile(c.getString(1),
                        Uri.withAppendedPath(coll, c.getLong(0).toString()),
                        c.getLong(2), c.getLong(3) * 1000))
            }
        } else {
            // Before Q, recordings are read from the app-specific music folder, sorted by
            // modification time.
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), REC_FOLDER)
            dir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach { f ->
                out.add(RecFile(f.name, Uri.fromFile(f), f.length(),
                    f.lastModified()))
            }
        }
        return out
    }

    /**
     * Cut [rec] at its markers, writing <base>_NN - Title.<ext> as raw byte
     * copies (same codec, no re-encode). Pieces shorter than [MIN_TRACK] bytes
     * are skipped; the original is left untouched. Returns the number of
     * tracks written (0 = nothing to carve).
     */
    @Throws(FatalRecError::class, IOException::class)
    fun split(context: Context, rec: RecFile): Int {
        // Spans below assume ascending offsets, since each one ends at the next marker.
        val marks = loadMarkers(context, rec.name).sortedBy { it.offset }
        if (marks.isEmpty()) return 0
        val ext = rec.name.substringAfterLast('.', "mp3")
        val base = rec.name.substringBeforeLast('.')
        val spans = mutableListOf<Triple<Long, Long, String>>()
        // With markers at 100000 and 300000 and a size of 500000, the spans are 0–100000 "start",
        // 100000–300000 and 300000–500000. A first marker at 50000 adds no "start" span.
        if (marks[0].offset > MIN_TRACK)
            spans.add(Triple(0L, marks[0].offset, "start"))
        marks.forEachIndexed { i, m ->
            val end = if (i + 1 < marks.size) marks[i + 1].offset else rec.size
            spans.add(Triple(m.offset, end, m.title))
        }

        val input = context.contentResolver.openInputStream(rec.uri) ?: return 0
        var written = 0
        var pos = 0L
        input.use { inp ->
            for (span in spans) {
                val (start, end, title) = span
                var toSkip = start - pos
                var len = end - start
                // A skipped span leaves pos unchanged, so the next span's toSkip also covers this
                // gap.
                if (len < MIN_TRACK) continue
                while (toSkip > 0) {
                    val s = inp.skip(toSkip)
                    // Stops skipping if the stream makes no progress.
                    if (s <= 0) break
                    toSkip -= s; pos += s
                }
                val sink = MediaStoreSink(context)
                // The count only rises for files actually written, so numbering has no gaps, for
                // example show_01 - Intro.mp3.
                val name = "${base}_%02d - %s.%s".format(written + 1,
                    RecNames.safeName(title, 70).replace('_', ' '), ext)
                sink.open(name, RecNames.mimeFor(ext)).use { out ->
                    val buf = ByteArray(65536)
                    while (len > 0) {
                        // Reads at most the bytes left in the span, so the stream stays positioned
                        // at its end.
                        val r = inp.read(buf, 0, minOf(buf.size.toLong(), len).toInt())
                        if (r < 0) break
                        out.write(buf, 0, r)
                        len -= r; pos += r
                    }
                }
                // Runs after the output stream has been closed by use.
                sink.finish(true, emptyList())
                written++
            }
        }
        return written
    }

    const val MIN_TRACK = 65536L
}
