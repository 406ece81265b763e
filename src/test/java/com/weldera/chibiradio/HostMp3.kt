package com.weldera.chibiradio

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's stand-in for a phone's MP3 decoder. Robolectric's MediaCodec has no codecs, so ExoPlayer
 * found none for audio/mpeg and left a station's only track unplayed; this puts jlayer, an MP3 decoder
 * in plain Java, behind Robolectric's MediaCodec shadow. Each input buffer (one MPEG audio frame, as
 * ExoPlayer's MP3 extractor hands them) comes out as 16-bit PCM, at the rate and channels that ExoPlayer
 * read from the stream and configured the codec with.
 */
object HostMp3 {
    private const val NAME = "host.jlayer.mp3.decoder"

    /** Lists the decoder and puts jlayer behind it, for this test (Robolectric forgets both after each). */
    fun install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)).build())
            .build())
        // In: the largest MPEG audio frame fits; out: the 1152 stereo 16-bit samples of one.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(4096, 1152 * 2 * 2, Jlayer()))
    }

    /** One object for every codec of that name: each configure starts a new stream. [process] runs on
     *  the player's queueing thread, [onConfigured] on its playback thread. */
    private class Jlayer : ShadowMediaCodec.CodecConfig.Codec {
        private val frame = Frame()
        // jlayer's Decoder keeps the Layer III state and reads from the first Bitstream it is given.
        private var bits = Bitstream(frame)
        private var decoder = Decoder()

        @Synchronized
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            bits = Bitstream(frame)
            decoder = Decoder()
        }

        @Synchronized
        override fun process(input: ByteBuffer, out: ByteBuffer) {
            // The empty buffer that ends a stream has no frame.
            if (!input.hasRemaining()) return
            frame.bytes = ByteArray(input.remaining()).also { input.get(it) }
            frame.at = 0
            val header = bits.readFrame() ?: return
            val pcm = decoder.decodeFrame(header, bits) as SampleBuffer
            bits.closeFrame()
            out.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until pcm.bufferLength) out.putShort(pcm.buffer[i])
        }
    }

    /** The frame being decoded, as jlayer reads it: past its end the stream ends (-1) rather than
     *  waits, so the Bitstream's look for the next frame's header finds nothing and takes this one. */
    private class Frame : InputStream() {
        var bytes = ByteArray(0)
        var at = 0

        override fun available() = bytes.size - at
        override fun read() = if (at < bytes.size) bytes[at++].toInt() and 0xff else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (at >= bytes.size) return -1
            val n = minOf(len, bytes.size - at)
            bytes.copyInto(b, off, at, at + n)
            at += n
            return n
        }
    }
}
