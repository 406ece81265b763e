package com.weldera.chibiradio.rec

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Records one station by writing the raw network bytes through [RecordingSink],
 * without re-encoding. Plain streams, playlists pointing at a stream and HLS are
 * supported; lost connections are retried up to [maxReconnects] times in a row
 * with a growing pause. ICY track titles are kept as [TrackMarker]s when
 * [trackMarkers] is set.
 */
class Recorder(
    val stationName: String,
    private var url: String,
    private val sink: RecordingSink,
    private val codec: String = "",
    private val durationMs: Long? = null,        // null = until stop()
    private var hls: Boolean = url.lowercase().contains(".m3u8"),
    private val trackMarkers: Boolean = true,
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val retryPauseMs: Long = 2000,
    private val maxReconnects: Int = 20,
) {
    enum class State { WAITING, RECORDING, RECONNECTING, DONE, FAILED }

    @Volatile var state = State.WAITING
        private set
    @Volatile var error: String = ""
        private set
    @Volatile var bytes: Long = 0
        private set
    var reconnects = 0
        private set
    private var out: OutputStream? = null
    private var startedAt = 0L
    val markers = ArrayList<TrackMarker>()
    private val stop = AtomicBoolean(false)
    var onChange: ((Recorder) -> Unit)? = null

    fun elapsedMs() = if (startedAt == 0L) 0L else clock() - startedAt
    fun stop() { stop.set(true) }

    val active get() = state == State.WAITING || state == State.RECORDING || state == State.RECONNECTING

    private val timeUp get() = stop.get() || (durationMs != null && elapsedMs() >= durationMs)

    private fun set(s: State, e: String = "") {
        state = s
        if (e.isNotEmpty()) error = e
        onChange?.invoke(this)
    }

    private fun open(ext: String) {
        // The file name comes from startedAt, so reconnects keep writing to the same open file.
        if (out == null) out = sink.open(RecNames.fileName(stationName, ext, startedAt), RecNames.mimeFor(ext))
    }

    private fun write(buf: ByteArray, len: Int = buf.size) {
        if (len <= 0) return
        out!!.write(buf, 0, len)
        bytes += len
        // The first write after a reconnect moves the state back to RECORDING and starts the
        // reconnect count again.
        if (state != State.RECORDING) { reconnects = 0; set(State.RECORDING) }
    }

    private fun get(u: String, stream: Boolean): Response {
        val b = Request.Builder().url(u).header("User-Agent", "ChibiRadio/1.1")
        if (stream && trackMarkers && !hls) b.header("Icy-MetaData", "1")
        return http.newCall(b.build()).execute()
    }

    /** Entry point like a Thread body: open → record → flush → close. */
    fun run() {
        startedAt = clock()
        try {
            while (!timeUp) {
                try {
                    if (hls) recordHls() else recordStream()
                    // A source can end or drop mid-stream; if the user still
                    // wants more, fall into reconnect rather than finalizing
                    // short.
                    if (timeUp) break
                    throw IOException("stream ended")
                } catch (e: FatalRecError) {
                    // Fatal errors skip the reconnect loop.
                    close(ok = false); set(State.FAILED, e.message ?: "error"); return
                } catch (e: Exception) {
                    // An error after stop or timeout ends normally, without counting a reconnect.
                    if (timeUp) break
                    reconnects++
                    if (reconnects > maxReconnects) {
                        close(ok = false); set(State.FAILED, "connection lost"); return
                    }
                    set(State.RECONNECTING)
                    // The pause grows with each attempt and is capped at 10 s. With the default
                    // 2000 ms that gives 2 s, 4 s, 6 s, 8 s, then 10 s.
                    sleepInterruptibly(minOf(10_000L, retryPauseMs * reconnects))
                }
            }
            val ok = bytes > 0
            close(ok)
            if (ok) set(State.DONE) else set(State.FAILED, "no data")
        } catch (e: Exception) {
            // Anything escaping the reconnect loop (e.g. an interrupted sleep)
            // still ends the recording as FAILED.
            close(ok = false); set(State.FAILED, e.message ?: "error")
        }
    }

    private fun sleepInterruptibly(ms: Long) {
        // Sleeps in short steps so stop() cuts the wait short.
        val end = clock() + ms
        // Wakes every 50 ms, so a stop is noticed within about that long.
        while (clock() < end && !stop.get()) Thread.sleep(50)
    }

    private fun close(ok: Boolean) {
        try { out?.flush(); out?.close() } catch (_: Exception) {}
        // finish runs only if a file was opened. It reports success only when bytes were written.
        if (out != null) sink.finish(ok && bytes > 0, if (trackMarkers) markers.toList() else emptyList())
        out = null
    }

    private fun recordStream() {
        var u = url
        // At most three playlist redirections are followed before giving up as fatal.
        repeat(3) {
            get(u, stream = true).use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val ct = resp.header("Content-Type", "") ?: ""
                val ctl = ct.lowercase()
                // Playlist or text response: resolve it instead of recording it.
                if (listOf("mpegurl", "x-scpls", "pls", "m3u").any { it in ctl } || "text/" in ctl) {
                    val body = resp.body?.string() ?: ""
                    // A playlist that is really HLS switches this recorder to HLS for good, so
                    // later reconnects go straight to recordHls.
                    if ("#EXTM3U" in body && "#EXT-X-" in body) {
                        hls = true; url = u; recordHls(); return
                    }
                    val next = RecNames.parsePlaylistUrl(body, u)
                        ?: throw FatalRecError("not an audio stream")
                    u = next
                    return@repeat
                }
                open(RecNames.extFor(ct, codec, u))
                // 0 means plain copying: either markers are off or the server sent no usable
                // interval.
                val metaint = if (trackMarkers) resp.header("icy-metaint")?.toIntOrNull() ?: 0 else 0
                val input = resp.body!!.byteStream()
                val buf = ByteArray(16384)
                if (metaint <= 0) {
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) return
                        write(buf, n)
                        if (timeUp) break
                    }
                } else copyWithIcy(input, metaint)
                return
            }
        }
        throw FatalRecError("too many playlists")
    }

    /** ICY: audio interleaved with blocks carrying StreamTitle — cuts markers. */
    private fun copyWithIcy(input: InputStream, metaint: Int) {
        val buf = ByteArray(16384)
        var left = metaint
        while (!timeUp) {
            if (left > 0) {
                // Reading no more than `left` stops a metadata block from being copied into the
                // audio.
                val n = input.read(buf, 0, minOf(buf.size, left))
                if (n < 0) return
                write(buf, n); left -= n
            } else {
                val l = input.read()
                if (l < 0) return
                // The length byte counts 16-byte units, so one block is at most 255 × 16 = 4080
                // bytes.
                val metaLen = l * 16
                if (metaLen > 0) {
                    val m = ByteArray(metaLen)
                    var off = 0
                    while (off < metaLen) {
                        val n = input.read(m, off, metaLen - off)
                        if (n < 0) return
                        off += n
                    }
                    val meta = Icy.parse(m)
                    if (meta.isNotEmpty() && markers.lastOrNull()?.title != meta) {
                        // The offset is audio bytes only, because metadata blocks are never
                        // written. A marker is added only when the title changes.
                        markers.add(TrackMarker(bytes, elapsedMs() / 1000.0, meta))
                    }
                }
                left = metaint
            }
        }
    }

    private fun loadPlaylist(u: String) =
        get(u, stream = false).use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            HlsPlaylist(it.body?.string() ?: "", it.request.url.toString())
        }

    /** At most the last three segments the first time, then only newly seen ones.
        If the playlist has an init map it is written first and the file is .m4a;
        otherwise the segments go into a .ts file. */
    private fun recordHls() {
        var audioUrl = url
        var pl = loadPlaylist(audioUrl)
        if (pl.isMaster) { audioUrl = pl.bestVariant(); pl = loadPlaylist(audioUrl) }
        if (pl.encrypted) throw FatalRecError("encrypted stream")
        // The init segment must come first and only once per file.
        val fresh = bytes == 0L   // a reconnect appends to the same file
        open(if (pl.initUrl != null) "m4a" else "ts")
        if (pl.initUrl != null && fresh) {
            get(pl.initUrl!!, stream = false).use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                r.body?.bytes()?.let { write(it) }
            }
        }
        // The first run starts after the fourth-from-last segment, so the last three get written.
        // For example, with sequences 10 to 15 it starts at 12 and writes 13, 14 and 15. After a
        // reconnect the saved field wins, so nothing is written twice.
        var lastSeq = lastSeq ?: pl.segments.takeIf { it.size >= 4 }
            ?.let { it[it.size - 4].first } ?: (pl.segments.firstOrNull()?.first ?: 0L) - 1
        while (!timeUp) {
            for ((seq, segUrl) in pl.segments) {
                if (seq <= lastSeq) continue
                get(segUrl, stream = false).use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    r.body?.bytes()?.let { write(it) }
                }
                // The local copy here hides the field, so both are updated: the field survives a
                // reconnect and the local one drives this loop.
                this.lastSeq = seq; lastSeq = seq
                if (timeUp) return
            }
            if (pl.ended) return                                       // playlist has ended
            // Polls at half the target duration, but no faster than once a second. A 6 s target
            // gives a 3000 ms wait.
            sleepInterruptibly(maxOf(1000L, (pl.targetSec * 500).toLong()))
            if (timeUp) return
            pl = loadPlaylist(audioUrl)
        }
    }

    // Sequence number of the last HLS segment written; kept across reconnects
    // so segments aren't written twice.
    private var lastSeq: Long? = null
}
