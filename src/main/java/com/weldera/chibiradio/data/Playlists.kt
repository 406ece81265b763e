package com.weldera.chibiradio.data

import java.net.URI

/**
 * Detecting & unpacking playlists.
 */
object Playlists {

    enum class Kind { NONE, M3U, PLS, HLS }

    /**
     * Is this URL — judged by its path, what it serves, and the body we already fetched
     * (the content itself is the truth) — a playlist? HLS wins over generic playlist
     * detection: an `application/x-mpegurl` body with `#EXT-X-` tags is a stream, not a list.
     */
    fun kindOf(url: String, contentType: String = "", body: String = ""): Kind {
        val ct = contentType.lowercase()
        // Query and fragment are dropped so "radio.pls?sid=1" still matches its extension.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        val head = body.trimStart().take(400)
        // HLS is tested first because a generic "mpegurl" type would otherwise fall through to
        // M3U; a .m3u8 path with no fetched body counts as HLS.
        if (
            head.contains("#EXT-X-") ||
            (("mpegurl" in ct && path.endsWith(".m3u8")) || "vnd.apple.mpegurl" in ct) ||
            (path.endsWith(".m3u8") && body.isEmpty())
        ) return Kind.HLS
        if (path.endsWith(".pls") || "scpls" in ct || head.lowercase().startsWith("[playlist]")) return Kind.PLS
        if (path.endsWith(".m3u") || "mpegurl" in ct || head.startsWith("#EXTM3U")) return Kind.M3U
        return Kind.NONE
    }

    /**
     * The first playable stream from an M3U or PLS body — relative entries resolved
     * against [base], each passing [UrlCheck.okOrNull].
     */
    fun firstStream(body: String, base: String = ""): String? {
        val lines = body.lineSequence()
            .map { it.trim().removePrefix("\uFEFF") }
            .filter { it.isNotEmpty() }
            .toList()
        // A single "FileN=" line marks PLS even without a "[playlist]" header.
        val isPls = lines.any { it.lowercase().startsWith("[playlist]") || Regex("(?i)^file\\d+=").containsMatchIn(it) }
        val candidates = if (isPls) {
            lines.mapNotNull { Regex("(?i)^file\\d+=(.+)$").find(it)?.groupValues?.get(1)?.trim() }
        } else {
            lines.filterNot { it.startsWith("#") } // M3U: any non-tag line is a URL
        }
        for (entry in candidates) {
            val url = if (base.isNotEmpty() && "://" !in entry) {
                // An unresolvable entry is skipped rather than failing the whole list.
                runCatching { URI(base).resolve(entry).toString() }.getOrNull() ?: continue
            } else {
                entry
            }
            UrlCheck.okOrNull(url)?.let { return it }
        }
        return null
    }
}
