package com.weldera.chibiradio.player

import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpectrumTest {
    @Test
    fun toneThroughTheVizSinkPeaksInItsBar() {
        // 2048 frames of a 1 kHz tone at half scale, 16-bit stereo, as the audio path hands it on.
        val pcm = ByteBuffer.allocate(2048 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(2048) {
            val s = (16384 * sin(2 * PI * 1000 * it / 44100)).toInt().toShort()
            pcm.putShort(s).putShort(s)
        }
        pcm.flip()
        Viz.enabled = true
        Viz.sink.flush(44100, 2, C.ENCODING_PCM_16BIT)
        Viz.sink.handleBuffer(pcm)
        val samples = FloatArray(Viz.FFT)
        assertTrue(Viz.snapshot(samples))

        val bars = FloatArray(Viz.BARS)
        Spectrum().compute(samples, Viz.sampleRate, bars)
        val expected = (Viz.BARS * ln(1000 / Spectrum.LOW_HZ) / ln(Spectrum.HIGH_HZ / Spectrum.LOW_HZ)).toInt()
        assertEquals(expected, bars.indices.maxBy { bars[it] })
        // Half scale is -6 dB: 0.9 on the 60 dB scale.
        assertEquals(0.9f, bars[expected], 0.05f)
        assertTrue(bars.take(5).all { it < 0.2f } && bars.takeLast(5).all { it < 0.2f })
        Viz.enabled = false
    }
}
