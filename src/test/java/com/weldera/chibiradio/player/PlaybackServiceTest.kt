/*
 * Plays a WAV tone from a mock server through the player of PlaybackService's session and checks
 * that the visualizer's spectrum peaks in the right bar. The test waits until the playback path
 * has filled Viz with samples, then runs Spectrum over them.
 */
package com.weldera.chibiradio.player

import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val server = MockWebServer()
    private val service = Robolectric.buildService(PlaybackService::class.java).create()

    // The session is released with the service, so later tests can make theirs.
    @After fun tearDown() {
        Viz.enabled = false
        service.destroy()
        server.shutdown()
    }

    /** Two seconds of a 1 kHz tone at half scale: a mono 16-bit WAV. */
    private fun toneWav(): ByteArray {
        // 88200 samples, two seconds at 44.1 kHz, two bytes each after a 44-byte header.
        val n = 44100 * 2
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its first eight bytes; the fmt chunk declares PCM,
        // one channel, 44100 Hz, 88200 bytes a second, 2-byte frames and 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44100).putInt(44100 * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        // 16384 is half of the 16-bit full scale.
        repeat(n) { b.putShort((16384 * sin(2 * PI * 1000 * it / 44100)).toInt().toShort()) }
        return b.array()
    }

    @Test
    fun aPlayingToneShowsInItsVisualizerBar() {
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(toneWav())))

        // A test-only controller gets the service's session so its player can be driven directly.
        val player = service.get().onGetSession(MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            "test", 0, 0, 1, 1, false, Bundle.EMPTY))!!.player
        assertTrue(Viz.available)
        Viz.enabled = true
        player.setMediaItem(MediaItem.fromUri(server.url("/live").toString()))
        player.prepare()
        player.play()

        val samples = FloatArray(Viz.FFT)
        val end = System.currentTimeMillis() + 20_000
        // The player's audio path hands its PCM to Viz.
        while (!Viz.snapshot(samples)) {
            assertTrue("timed out: ${player.playerError}", System.currentTimeMillis() < end)
            // The main looper is idled in virtual time while the thread sleeps in real time, so
            // playback on its own threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val bars = FloatArray(Viz.BARS)
        Spectrum().compute(samples, Viz.sampleRate, bars)
        // 1 kHz falls in bar 14 of 28 log-spaced bands from 50 Hz to 16 kHz; half scale is -6 dB.
        val expected = (Viz.BARS * ln(1000 / Spectrum.LOW_HZ) / ln(Spectrum.HIGH_HZ / Spectrum.LOW_HZ)).toInt()
        assertEquals(expected, bars.indices.maxBy { bars[it] })
        assertEquals(0.9f, bars[expected], 0.05f)
        // The ten lowest and ten highest bars stay low, so the energy is not smeared across the
        // spectrum.
        assertTrue(bars.take(10).all { it < 0.2f } && bars.takeLast(10).all { it < 0.2f })
    }
}
