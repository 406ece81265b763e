/*
 * Stand-in for HlsMediaSource.Factory of androidx.media3:media3-exoplayer-hls, which the registry
 * doesn't serve. media3's DefaultMediaSourceFactory loads a class by this name, with a
 * DataSource.Factory, for items of type HLS (the app sets MimeTypes.APPLICATION_M3U8).
 *
 * It plays an HLS audio stream as one progressive stream: the media playlist (the highest-bandwidth
 * variant of a master playlist) is read and its segments are handed on one after another, the init
 * segment (EXT-X-MAP) first, so media3's own progressive extractors (MP3, ADTS, MPEG-TS, fragmented
 * MP4) read a continuous stream. A live playlist starts at its last three segments and is polled for
 * new ones every half target duration until EXT-X-ENDLIST. Not handled: encryption, seeking.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import java.io.IOException
import java.io.InterruptedIOException

class HlsMediaSource private constructor() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(
            { SegmentsDataSource(dataSourceFactory) }, DefaultExtractorsFactory())

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) =
            apply { progressive.setDrmSessionManagerProvider(provider) }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) =
            apply { progressive.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }

    /** The segments of a playlist read one after another as one stream. */
    private class SegmentsDataSource(private val upstream: DataSource.Factory) : BaseDataSource(true) {
        private var uri: Uri? = null
        private var media: Uri? = null
        private val queue = ArrayDeque<Uri>()
        private var lastSeq = -1L
        private var ended = false
        private var targetMs = 6000L
        private var current: DataSource? = null
        private var opened = false

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            uri = dataSpec.uri
            var pl = load(dataSpec.uri)
            pl.variants.maxByOrNull { it.first }?.let { pl = load(it.second) }
            media = pl.uri
            pl.init?.let { queue.add(it) }
            // A live stream starts near its edge, a finished one at its start.
            val start = if (pl.ended) 0 else maxOf(0, pl.segments.size - 3)
            enqueue(pl, pl.segments.getOrNull(start)?.first?.minus(1) ?: -1L)
            transferStarted(dataSpec)
            opened = true
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            while (true) {
                val src = current ?: next() ?: return C.RESULT_END_OF_INPUT
                val n = src.read(buffer, offset, length)
                if (n != C.RESULT_END_OF_INPUT) {
                    bytesTransferred(n)
                    return n
                }
                src.close()
                current = null
            }
        }

        /** Opens the next segment, polling a live playlist until one appears; null at the end. */
        private fun next(): DataSource? {
            while (queue.isEmpty()) {
                if (ended) return null
                try {
                    Thread.sleep(maxOf(1000L, targetMs / 2))
                } catch (e: InterruptedException) {
                    throw InterruptedIOException()
                }
                enqueue(load(media!!), lastSeq)
            }
            return upstream.createDataSource().also {
                it.open(DataSpec(queue.removeFirst()))
                current = it
            }
        }

        private fun enqueue(pl: Playlist, after: Long) {
            for ((seq, u) in pl.segments) if (seq > after) queue.add(u)
            lastSeq = maxOf(after, pl.segments.lastOrNull()?.first ?: after)
            ended = pl.ended
            targetMs = pl.targetMs
        }

        private fun load(u: Uri): Playlist {
            val ds = upstream.createDataSource()
            try {
                ds.open(DataSpec(u))
                return Playlist(u, String(DataSourceUtil.readToEnd(ds)))
            } finally {
                ds.close()
            }
        }

        override fun getUri() = uri

        override fun close() {
            current?.close()
            current = null
            queue.clear()
            uri = null
            if (opened) { opened = false; transferEnded() }
        }
    }

    private class Playlist(val uri: Uri, text: String) {
        val segments = ArrayList<Pair<Long, Uri>>()
        val variants = ArrayList<Pair<Long, Uri>>()
        var init: Uri? = null
        var ended = false
        var targetMs = 6000L

        init {
            if (!text.trimStart().startsWith("#EXTM3U")) throw IOException("not an HLS playlist")
            var seq = 0L
            var bandwidth: Long? = null
            for (raw in text.lines()) {
                val line = raw.trim()
                when {
                    line.isEmpty() -> {}
                    line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE") ->
                        throw IOException("encrypted HLS")
                    line.startsWith("#EXT-X-STREAM-INF") ->
                        bandwidth = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toLong() ?: 0L
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seq = line.substringAfter(':').trim().toLongOrNull() ?: seq
                    line.startsWith("#EXT-X-TARGETDURATION:") ->
                        targetMs = ((line.substringAfter(':').trim().toDoubleOrNull() ?: 6.0) * 1000).toLong()
                    line.startsWith("#EXT-X-MAP") ->
                        Regex("URI=\"([^\"]+)\"").find(line)?.let { init = resolve(it.groupValues[1]) }
                    line.startsWith("#EXT-X-ENDLIST") -> ended = true
                    line.startsWith("#") -> {}
                    bandwidth != null -> { variants.add(bandwidth to resolve(line)); bandwidth = null }
                    else -> segments.add(seq++ to resolve(line))
                }
            }
        }

        private fun resolve(ref: String): Uri = Uri.parse(java.net.URI(uri.toString()).resolve(ref).toString())
    }
}
