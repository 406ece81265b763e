/*
 * Checks whether a URL answers as a playable audio stream and collects its station headers. probe
 * checks the URL, makes one GET with ICY metadata turned off, and reads the headers and at most
 * the first 16 KB of the body. It then decides using the content type, the ICY headers,
 * Playlists.kindOf and a magic-byte check. M3U and PLS playlists are followed through their first
 * stream entry by calling probe again with a bounded depth. Every failure comes back as a Probe
 * with ok false and a short reason code.
 */
package com.weldera.chibiradio.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamProbe(
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build(),
) {
    /**
     * depth counts the playlist levels already followed; callers start at 0.
     */
    fun probe(raw: String, depth: Int = 0): Probe {
        val url = UrlCheck.okOrNull(raw)
            ?: return Probe(false, reason = "bad_url")
        return try {
            http.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", "ChibiRadio/1.1")
                    .header("Icy-MetaData", "0")
                    .build()
            ).execute().use { r ->
                if (!r.isSuccessful) return Probe(false, url, reason = "http_${r.code}")
                val ctype = r.header("Content-Type").orEmpty()
                    .lowercase().substringBefore(';').trim()
                val name = SearchQuery.clean(r.header("icy-name").orEmpty(), 80)
                val genre = SearchQuery.clean(r.header("icy-genre").orEmpty(), 80)
                // A value like "128,64" gives 128, and a missing or non-numeric value gives 0.
                val bitrate = r.header("icy-br").orEmpty()
                    .substringBefore(',').trim().toIntOrNull() ?: 0
                // This is the URL after any redirects OkHttp followed, so relative playlist
                // entries resolve against where the body actually came from.
                val finalUrl = r.request.url.toString()

                // Sniff at most the first 16 KB of the body.
                val body = r.body?.source()?.let { src ->
                    src.request(16_384L)
                    // request returns false on a shorter body, but the snapshot still holds
                    // whatever arrived. The buffer may hold more than 16,384 bytes, hence the cap
                    // below.
                    val snap = src.buffer.snapshot()
                    snap.substring(0, minOf(snap.size, 16_384)).toByteArray()
                } ?: ByteArray(0)

                // An audio type that is not a playlist type, Ogg, or any ICY header: a raw stream.
                val isStream = (ctype.startsWith("audio/") && !("mpegurl" in ctype || "scpls" in ctype)) ||
                    ctype == "application/ogg" ||
                    r.header("icy-name") != null ||
                    r.header("icy-br") != null ||
                    r.header("icy-metaint") != null

                // A raw stream's bytes are never read as playlist text.
                val text = if (isStream) "" else String(body, Charsets.UTF_8)

                when (Playlists.kindOf(finalUrl, ctype, text)) {
                    Playlists.Kind.HLS -> Probe(true, finalUrl, name, genre, bitrate, ctype, hls = true)
                    Playlists.Kind.M3U, Playlists.Kind.PLS -> {
                        if (isStream) {
                            Probe(true, finalUrl, name, genre, bitrate, ctype)
                        } else {
                            // Follow to the first stream line, at most two playlists deep.
                            val target = Playlists.firstStream(text, finalUrl)
                                ?: return Probe(false, url, reason = "playlist_empty")
                            // With the depth check here, a playlist reached at depth 2 fails
                            // instead of being followed, so at most two nested playlists lead to a
                            // stream.
                            if (depth >= 2) return Probe(false, target, reason = "playlist_empty")
                            val inner = probe(target, depth + 1)
                            // A failed inner probe is reported against the entry the playlist
                            // pointed to, not the playlist itself.
                            if (inner.ok) inner else inner.copy(streamUrl = target)
                        }
                    }
                    Playlists.Kind.NONE -> {
                        if (isStream || looksLikeAudio(body)) {
                            Probe(true, finalUrl, name, genre, bitrate, ctype)
                        } else {
                            Probe(false, finalUrl, name, reason = "not_audio")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Timeouts and connection errors land here and are reported against the checked URL.
            Probe(false, url, reason = "no_answer")
        }
    }

    /**
     * Heuristic for when the content-type lies: MP3 (ID3 tag, MPEG frame
     * sync) or Ogg magic in the first bytes means audio.
     */
    private fun looksLikeAudio(b: ByteArray): Boolean {
        // A body shorter than four bytes, including an empty one, never counts as audio. This
        // check also keeps the index reads below in range.
        if (b.size < 4) return false
        if (b[0] == 'I'.code.toByte() && b[1] == 'D'.code.toByte() && b[2] == '3'.code.toByte()) return true // ID3
        if (b[0] == 'O'.code.toByte() && b[1] == 'g'.code.toByte() && b[2] == 'g'.code.toByte() && b[3] == 'S'.code.toByte()) return true // OggS
        // The mask turns a signed byte such as -1 into 255 before comparing.
        val v = b[0].toInt() and 0xFF
        // For example, FF FB passes, because 0xFB and 0xE0 equals 0xE0.
        return v == 0xFF && (b[1].toInt() and 0xE0) == 0xE0 // MPEG frame sync
    }
}
