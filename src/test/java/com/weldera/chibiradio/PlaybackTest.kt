package com.weldera.chibiradio

import android.app.Application
import android.media.AudioManager
import android.os.Looper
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

/** Playback and the now-playing line, from AppViewModel through its MediaController to PlaybackService,
 *  which plays streams from a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val host = HostRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val store = ViewModelStore()
    /** The paths the player asked for (the ICY poll not counted). */
    private val played = CopyOnWriteArrayList<String>()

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
                // The app's ICY poll names itself; the player does not.
                if (request.getHeader("User-Agent")?.startsWith("ChibiRadio") == true)
                    return icy(ByteArray(16), 16, "Poll Song")
                played.add(request.path!!)
                return answer(request)
            }
        }
    }

    @Test fun playPauseNextPreviousStopAndVolume() {
        serve { MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(30))) }
        val a = station("/a", "Alpha")
        val b = station("/b", "Beta")
        val vm = vm()
        vm.playFrom(a, listOf(a, b))
        waitFor { vm.playState == PlayState.PLAYING }
        vm.togglePlay()
        waitFor { vm.playState == PlayState.PAUSED }
        vm.togglePlay()
        waitFor { vm.playState == PlayState.PLAYING }
        assertEquals(listOf("/a"), played)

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
        val level = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        vm.volume(true)
        assertEquals(level + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        vm.volume(false)
        assertEquals(level, am.getStreamVolume(AudioManager.STREAM_MUSIC))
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
        waitFor(200) { vm.playState == PlayState.ERROR }
        assertEquals(List(4) { "/dead" }, played)
        assertEquals(dead to similar, vm.dead)
    }

    @Test fun theStreamTitleIsPolledAndThenTakenFromThePlayer() {
        // The player's stream names its song only after five seconds of audio.
        serve { icy(wav(30), 80_000, "Tone Song") }
        val vm = vm()
        vm.play(station("/icy", "Icy FM"))
        waitFor { vm.title == "Poll Song" }
        waitFor { vm.title == "Tone Song" }
        vm.stop()
        assertEquals("", vm.title)
    }
}
