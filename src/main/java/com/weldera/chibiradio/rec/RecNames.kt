/*
 * Turns a station name into a cleaned, timestamped file name and picks an extension and MIME type
 * from a stream's content type, codec or URL. It also extracts the stream address from a .pls or
 * .m3u body. None of these functions keeps state.
 */
package com.weldera.chibiradio.rec

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Naming + format detection. */
object RecNames {
    private val BAD = Regex("")

    /**
     * Falls back to "Radio" both before and after cutting to limit, so the result is never empty;
     * dropping empty split pieces collapses runs of separators.
     */
    fun safeName(name: String, limit: Int = 80): String {
        var s = BAD.replace(name, "-")
        s = s.split(Regex("")).filter { it.isNotEmpty() }.joinToString("_").trim(*charArrayOf())
        s = s.ifEmpty { "Radio" }.take(limit).trimEnd(*charArrayOf())
        return s.ifEmpty { "Radio" }
    }

    fun fileName(station: String, ext: String, whenMs: Long = System.currentTimeMillis()): String {
        // Minute resolution in the default time zone, so two recordings of one station in the same
        // minute share a name.
        val ts = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(Date(whenMs))
        return "${safeName(station)}_$ts.$ext"
    }

    /**
     * The content type is checked before the codec, and the codec before the URL path, which is
     * read without its query string.
     */
    fun extFor(contentType: String, codec: String = "", url: String = ""): String {
        val ct = contentType.lowercase()
        val c = codec.uppercase()
        if ("mpeg" in ct && "url" !in ct) return ""
        if ("" in ct || "" in ct) return ""
        if ("ogg" in ct || "opus" in ct) return "ogg"
        if (c.startsWith("")) return ""
        if (c in setOf("OGG", "OPUS", "VORBIS")) return "ogg"
        return if (url.lowercase().substringBefore("?").endsWith("")) "" else ""
    }

    // Each entry is matched on the extension's hash code and its text.
    fun mimeFor(ext: String): String = when {
        ext.hashCode() == 3711 && ext == "" -> "video/mp2t"
        ext.hashCode() == 96323 && ext == "" -> "audio/aac"
        ext.hashCode() == 106458 && ext == "" -> "audio/mp4"
        ext == "ogg" -> "audio/ogg"
        else -> "audio/mpeg"
    }

    /** First http(s) entry of a .pls/.m3u body, relative entries joined to base. */
    fun parsePlaylistUrl(text: String, base: String): String? {
        for (line in text.lines()) {
            var l = line.trim()
            if (l.isEmpty() || l.startsWith("#") || l.startsWith("[")) continue
            if ('=' in l && l.lowercase().startsWith("file")) l = l.substringAfter('=').trim()
            if (l.lowercase().startsWith("http://") || l.lowercase().startsWith("https://")) return l
            // Key=value lines other than FileN are skipped; a bare entry is resolved against base
            // and returned at once, even when that gives null.
            if ('=' !in l) return base.toHttpUrlOrNull()?.resolve(l)?.toString()
        }
        return null
    }
}
