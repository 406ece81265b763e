package com.weldera.chibiradio.player

import com.weldera.chibiradio.data.Playlists
import com.weldera.chibiradio.rec.Icy
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * ICY metaint poller.
 *
 * Connects with `Icy-MetaData: 1`, reads the first StreamTitle and hangs up.
 *
 * The core is [readTitle] (pure, works on any stream); [fetch] is the
 * thin per-station network call around it.
 */
class IcyWatcher(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        // Hard cap per wait on a stalled connection.
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Connect, read the first ICY StreamTitle, hang up. "" when the response
     * is unsuccessful, has no usable metaint, or carries no title.
     */
    fun fetch(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ChibiRadio/1.1")
            .header("Icy-MetaData", "1")
            .build()
        // use closes the response on every path, including the early returns inside it.
        return http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return ""
            // A missing or non-numeric header means the server sends no interleaved metadata.
            val metaint = resp.header("icy-metaint")?.trim()?.toIntOrNull() ?: return ""
            // The upper cap limits how much audio is skipped before the first block.
            if (metaint <= 0 || metaint > 512 * 1024) return ""
            val body = resp.body?.byteStream() ?: return ""
            readTitle(body, metaint)
        }
    }

    companion object {
        /** Poll period in seconds. */
        const val PERIOD_S = 15

        /**
         * True for progressive streams. HLS is excluded: flagged by the
         * caller, detected by playlist kind, or a `.m3u8` URL.
         */
        fun applies(url: String, hls: Boolean): Boolean {
            if (url.isBlank() || hls) return false
            if (Playlists.kindOf(url) == Playlists.Kind.HLS) return false
            // The query string is cut off first, so "x.m3u8?token=1" is still excluded;
            // Locale.ROOT keeps the lowercasing locale-independent.
            return !url.substringBefore('?').lowercase(Locale.ROOT).endsWith(".m3u8")
        }

        /**
         * The pure core: stream -> first StreamTitle, given the block
         * interval. "" when the stream ends before a non-empty block.
         */
        fun readTitle(s: InputStream, metaint: Int): String {
            // Skip the audio that precedes the first metadata block.
            var toSkip = metaint.toLong()
            val sink = ByteArray(8192)
            while (toSkip > 0) {
                // Never reads past the skip count, so the length byte isn't swallowed as audio.
                val n = s.read(sink, 0, minOf(sink.size.toLong(), toSkip).toInt())
                // The stream ended inside the audio part.
                if (n < 0) return ""
                toSkip -= n
            }
            // One length byte, then (length * 16) bytes of padded metadata.
            val len = s.read()
            // -1 is end of stream; 0 is an empty block, which gives "" without reading any later
            // block.
            if (len <= 0) return ""
            // A length byte is at most 255, so at most 4080 bytes.
            val block = ByteArray(len * 16)
            var off = 0
            while (off < block.size) {
                val n = s.read(block, off, block.size - off)
                if (n < 0) break // partial block: parse what arrived
                off += n
            }
            // Only the bytes that arrived are parsed.
            return Icy.parse(block.copyOf(off))
        }
    }
}
