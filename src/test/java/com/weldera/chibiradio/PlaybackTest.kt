package com.weldera.chibiradio

import android.app.Application
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.StationCache
import com.weldera.chibiradio.ui.AppViewModel
import com.weldera.chibiradio.ui.PlayState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Playback and the now-playing line, from AppViewModel through its MediaController to PlaybackService,
 *  which plays streams from a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackTest {
    @get:Rule val host = HostRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val store = ViewModelStore()
    /** The paths the player asked for (the app's own requests not counted). */
    private val played = CopyOnWriteArrayList<String>()
    private val polls = AtomicInteger()

    @After fun tearDown() {
        store.clear()
        server.shutdown()
    }

    private fun vm() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]

    private fun station(path: String, name: String, vararg tags: String) =
        Station("custom:$path", name, server.url(path).toString(), tags = tags.toList())

    /** Lets time pass for the player's threads and the app's main thread alike. */
    private fun waitFor(stepMs: Long = 20, what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(20)
        }
    }

    /** [sec] seconds of 8 kHz mono 16-bit silence as WAV. */
    private fun wav(sec: Int): ByteArray {
        val n = 16000 * sec
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array()
    }

    /** [audio] as an ICY stream with a metadata block after every [metaint] bytes, the first naming [title]. */
    private fun icy(audio: ByteArray, metaint: Int, title: String): MockResponse {
        val body = Buffer()
        for (i in audio.indices step metaint) {
            body.write(audio, i, minOf(metaint, audio.size - i))
            if (i + metaint > audio.size) break
            val text = if (i == 0) "StreamTitle='$title';".toByteArray() else ByteArray(0)
            body.writeByte((text.size + 15) / 16).write(text.copyOf((text.size + 15) / 16 * 16))
        }
        return MockResponse().setHeader("Content-Type", "audio/wav").setHeader("icy-metaint", metaint).setBody(body)
    }

    private fun serve(answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The app's ICY poll and its playlist probe name themselves, the poll asking for titles;
                // the player does not.
                val byApp = request.getHeader("User-Agent")?.startsWith("ChibiRadio") == true
                if (byApp && request.getHeader("Icy-MetaData") == "1")
                    return icy(ByteArray(16), 16, if (polls.incrementAndGet() == 1) "Poll Song" else "Poll Two")
                if (!byApp) played.add(request.path!!)
                return answer(request)
            }
        }
    }

    @Test fun playPauseNextPreviousStopAndVolume() {
        serve {
            if (it.path == "/slow.m3u") MockResponse().setHeader("Content-Type", "audio/x-mpegurl")
                .setBody(server.url("/slow").toString()).setBodyDelay(500, TimeUnit.MILLISECONDS)
            else MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(30)))
        }
        val a = station("/a", "Alpha")
        val b = station("/b", "Beta")
        val vm = vm()
        vm.playFrom(a, listOf(a, b))
        waitFor { vm.playState == PlayState.PLAYING }
        vm.togglePlay()
        waitFor { vm.playState == PlayState.PAUSED }
        vm.togglePlay()
        waitFor { vm.playState == PlayState.PLAYING }
        assertEquals("/a", played.last())
        // A playlist station slow to resolve, passed over at once: the one picked last plays.
        vm.play(station("/slow.m3u", "Slow"))
        vm.play(a)
        val later = SystemClock.uptimeMillis() + 2_000
        waitFor { SystemClock.uptimeMillis() > later }
        assertEquals(a to "/a", vm.current to played.last())

        vm.step(1)
        assertEquals(b, vm.current)
        waitFor { vm.playState == PlayState.PLAYING && played.last() == "/b" }
        // Previous from the first station wraps round to the last.
        vm.step(-1)
        vm.step(-1)
        assertEquals(b, vm.current)

        vm.stop()
        waitFor { vm.playState == PlayState.IDLE }
        assertEquals("", vm.title)

        val am = app.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        vm.volume(true)
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        vm.volume(false)
        vm.volume(false)
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun aDeadStationIsRetriedThreeTimesThenASimilarOneIsOffered() {
        val similar = Station("r2", "Rock Two", "http://s.test/r", tags = listOf("rock"), countrycode = "UA")
        StationCache(File(app.filesDir, "stations_cache.json")).save(listOf(
            Station("j1", "Jazz FM", "http://s.test/j", tags = listOf("jazz"), countrycode = "UA"), similar))
        // It answers, but with no audio in it.
        serve { MockResponse().setHeader("Content-Type", "text/html").setBody("<html>gone</html>") }
        val dead = station("/dead", "Rock One", "rock")
        val vm = vm()
        vm.settings.aiMode = "local"
        vm.play(dead)
        waitFor(200) { vm.dead != null }
        assertEquals(List(4) { "/dead" }, played)
        assertEquals(PlayState.ERROR to (dead to similar), vm.playState to vm.dead)
    }

    @Test fun theStreamTitleIsPolledUntilThePlayerNamesIt() {
        // The player's stream names its song after twenty seconds of audio, which arrive in five.
        serve { icy(wav(30), 320_000, "Tone Song").throttleBody(64_000, 1, TimeUnit.SECONDS) }
        val vm = vm()
        vm.play(station("/icy", "Icy FM"))
        waitFor { vm.title == "Poll Song" }
        waitFor(50) { vm.title == "Tone Song" }
        // The next poll, 15 s on, does not override the player's title.
        waitFor(50) { polls.get() == 2 }
        val later = SystemClock.uptimeMillis() + 1_000
        waitFor(50) { SystemClock.uptimeMillis() > later }
        assertEquals(PlayState.PLAYING to "Tone Song", vm.playState to vm.title)
        vm.stop()
        assertEquals("", vm.title)
    }
}

/** The host's loudspeaker. Robolectric's track counts each frame as played the moment it is written, so
 *  a stream would run out at once; this one plays written frames at their rate on the system clock and, as
 *  a phone's, takes no more than its buffer holds unplayed: the player hands on its audio as it is heard. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var head = 0L
    private var last = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && last > 0) head += (now - last) * track.sampleRate / 1000
        last = now
        head = minOf(head, super.getPlaybackHeadPosition().toLong())
        return head.toInt()
    }

    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val room = track.bufferSizeInFrames - (super.getPlaybackHeadPosition() - getPlaybackHeadPosition())
        return super.native_write_native_bytes(audioData, positionInBytes, minOf(sizeInBytes, maxOf(room, 0) * track.format.frameSizeInBytes), format, isBlocking)
    }
}
