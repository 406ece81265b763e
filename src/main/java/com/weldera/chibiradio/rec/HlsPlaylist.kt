/*
 * Parses m3u8 text in a single pass over its lines, resolving every URI against the playlist's own
 * url. A STREAM-INF tag sets a pending bandwidth that attaches to the next URI line as a variant.
 * Any other URI line becomes a segment numbered upward from MEDIA-SEQUENCE. The pass also records
 * the target duration, whether a non-NONE key appears, the MAP init URI and the end marker.
 */
package com.weldera.chibiradio.rec

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Minimal m3u8 parser. */
class HlsPlaylist(text: String, val url: String) {
    val segments = ArrayList<Pair<Long, String>>()   // (MEDIA-SEQUENCE, absolute url)
    val variants = ArrayList<Pair<Long, String>>()   // (BANDWIDTH, absolute url)
    var targetSec = 6.0
    var encrypted = false
    var initUrl: String? = null
    var ended = false

    init { parse(text) }

    /**
     * If url does not parse or the reference cannot be resolved, the raw text is returned
     * unchanged.
     */
    private fun resolve(base: HttpUrl?, rel: String): String =
        base?.resolve(rel)?.toString() ?: rel

    private fun parse(text: String) {
        val base = url.toHttpUrlOrNull()
        var seq = 0L
        var pendingBandwidth: Long? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // A missing BANDWIDTH becomes 0, so the variant is still recorded.
                pendingBandwidth = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toLong() ?: 0L
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                // A malformed value keeps the previous sequence number.
                seq = line.substringAfter(':').trim().toLongOrNull() ?: seq
            } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                targetSec = line.substringAfter(':').trim().toDoubleOrNull() ?: targetSec
            } else if (line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE")) {
                encrypted = true
            } else if (line.startsWith("#EXT-X-MAP")) {
                Regex("URI=\"([^\"]+)\"").find(line)?.let { initUrl = resolve(base, it.groupValues[1]) }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true
            } else if (!line.startsWith("#")) {
                val abs = resolve(base, line)
                if (pendingBandwidth != null) {
                    variants.add(pendingBandwidth to abs)
                    pendingBandwidth = null
                } else {
                    // For example, MEDIA-SEQUENCE:100 followed by three URI lines gives sequences
                    // 100, 101 and 102.
                    segments.add(seq++ to abs)
                }
            }
        }
    }

    val isMaster get() = variants.isNotEmpty()
    /**
     * Precondition: isMaster. maxBy throws on an empty list. On ties, the first highest-bandwidth
     * variant wins.
     */
    fun bestVariant() = variants.maxBy { it.first }.second
}
