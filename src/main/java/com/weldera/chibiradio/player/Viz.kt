/*
 * Keeps a fixed ring of the most recent mono audio samples for the visualizer. The
 * TeeAudioProcessor sink stores the stream format on flush. On each buffer, while enabled, it
 * downmixes the newest interleaved 16-bit or float PCM to mono and pushes it into the ring.
 * snapshot then copies the ring out oldest-first. All ring state is guarded by one lock. The
 * format fields are volatile and hold whatever flush last reported, or the defaults until then.
 */
package com.weldera.chibiradio.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Live audio sample ring shared between the player pipeline and the
 * visualizer. Fed by a [TeeAudioProcessor] sink.
 */
object Viz {
    const val FFT = 1024     // samples kept; power of two
    const val BARS = 28

    /** PCM is only analysed while this is set. */
    @Volatile var enabled = false
    @Volatile var available = false

    private val ring = FloatArray(FFT)
    private var pos = 0
    private val lock = Any()
    /**
     * Wall-clock time of the last push. reset sets it to 0, so snapshot reports stale data until
     * new PCM arrives.
     */
    @Volatile private var lastPcmAt = 0L

    /** Stream format as reported at flush time (channel interleaving for the
     *  mono downmix). */
    @Volatile var sampleRate = 44100; private set
    @Volatile private var channels = 2
    @Volatile private var encoding = C.ENCODING_PCM_16BIT

    fun reset() {
        synchronized(lock) {
            ring.fill(0f)
            pos = 0
            lastPcmAt = 0L
        }
    }

    /**
     * pos is always the next slot to write, which is also the oldest sample. If n exceeds FFT,
     * later samples simply overwrite earlier ones from the same call.
     */
    fun push(mono: FloatArray, n: Int = mono.size) = synchronized(lock) {
        for (i in 0 until n) {
            ring[pos] = mono[i]
            // Wraps the write index, for example 1023 becomes 0.
            pos = (pos + 1) % FFT
        }
        lastPcmAt = System.currentTimeMillis()
    }

    /** Copy the latest FFT samples (oldest → newest) into [out]. Returns true
     *  if PCM arrived within the last 300 ms; otherwise zero-fills [out]. */
    fun snapshot(out: FloatArray): Boolean = synchronized(lock) {
        // Treat the ring as stale if nothing arrived for 300ms.
        if (System.currentTimeMillis() - lastPcmAt > 300) {
            out.fill(0f)
            return@synchronized false
        }
        // Starting at pos reads the oldest sample first and ends with the newest at pos - 1. out
        // must hold at least FFT floats.
        for (i in 0 until FFT) out[i] = ring[(pos + i) % FFT]
        true
    }

    /** Sink for a TeeAudioProcessor. Analysis is fully guarded: buffers that
     *  aren't 16-bit/float PCM are ignored, and any failure switches the
     *  analysis off instead of propagating into the player. */
    val sink = object : TeeAudioProcessor.AudioBufferSink {
        // Scratch buffer that is reused across calls and grown only when needed. It never needs
        // more than FFT entries.
        private var tmp = FloatArray(0)
        override fun flush(sampleRate: Int, channelCount: Int, encoding: Int) {
            Viz.sampleRate = sampleRate
            Viz.channels = maxOf(1, channelCount)
            Viz.encoding = encoding
        }
        override fun handleBuffer(buffer: ByteBuffer) {
            if (!enabled) return
            try {
                // The duplicate has its own position and byte order, so reading here leaves the
                // player's buffer untouched.
                val buf = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                val ch = channels
                val frames = when (encoding) {
                    // Integer division drops any partial trailing frame. For example, 4096 bytes
                    // of stereo 16-bit audio gives 1024 frames.
                    C.ENCODING_PCM_16BIT -> buf.remaining() / (2 * ch)
                    C.ENCODING_PCM_FLOAT -> buf.remaining() / (4 * ch)
                    else -> return
                }
                if (frames <= 0) return
                // Keep the TAIL: it's the newest audio.
                val keep = minOf(frames, FFT)
                // With 1500 frames, keep is 1024 and skip is 476. For stereo 16-bit audio the
                // position then advances 476 * 2 * 2 = 1904 bytes.
                val skip = frames - keep
                if (tmp.size < keep) tmp = FloatArray(keep)
                if (encoding == C.ENCODING_PCM_16BIT) {
                    buf.position(buf.position() + skip * 2 * ch)
                    for (i in 0 until keep) {
                        var s = 0f
                        // Channels are averaged, and each short is scaled by 32768 into [-1, 1).
                        for (c in 0 until ch) s += buf.short / 32768f
                        tmp[i] = s / ch
                    }
                } else {
                    buf.position(buf.position() + skip * 4 * ch)
                    for (i in 0 until keep) {
                        var s = 0f
                        for (c in 0 until ch) s += buf.float
                        tmp[i] = s / ch
                    }
                }
                push(tmp, keep)
            } catch (e: Exception) {
                // On any read failure, available is cleared and a warning is logged instead of
                // throwing into the player.
                available = false
                Log.w("ChibiRadio", "visualizer: PCM analysis off (${e.javaClass.simpleName})")
            }
        }
    }
}
