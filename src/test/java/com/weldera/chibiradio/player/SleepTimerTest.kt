/*
 * Plays five minutes of silence through AppViewModel, starts a one-minute sleep timer, and checks
 * the controller's volume and the remaining time as the main looper's clock moves on. The fade
 * only runs in the last 30 seconds, so the volume is still full at 20 s and about half at 45 s. At
 * 61 s playback is idle, the timer reads zero and the volume is back at 1.
 */
package com.weldera.chibiradio.player

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaController
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.HostRule
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.ui.AppViewModel
import com.weldera.chibiradio.ui.PlayState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @get:Rule val host = HostRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val server = MockWebServer()

    @After fun tearDown() {
        store.clear()
        server.shutdown()
    }

    @Test
    fun theTimerFadesThePlayerOutOverItsLastHalfMinuteThenStopsIt() {
        // Five minutes of 8 kHz mono silence.
        val n = 16000 * 300
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(
            ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array())))
        // Made through the provider on a private store, so tearDown can clear the store and
        // release the view model.
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        val main = shadowOf(Looper.getMainLooper())
        vm.play(Station("custom:/s", "Sleepy FM", server.url("/s").toString()))
        val end = System.currentTimeMillis() + 30_000
        while (vm.playState != PlayState.PLAYING) {
            assertTrue("not playing: ${vm.playState}", System.currentTimeMillis() < end)
            main.idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // The view model's private controller is read by reflection to see the volume the fade
        // sets.
        val controller = AppViewModel::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(vm) as MediaController

        vm.startSleep(1)
        // At 20 s, 40 s remain, so the fade has not started.
        main.idleFor(Duration.ofSeconds(20))
        assertEquals(1f, controller.volume, 0f)
        main.idleFor(Duration.ofSeconds(25))
        // At 45 s, 15 s remain, halfway through the 30-second fade, so the volume is about 0.5.
        assertEquals(15_000f, vm.sleepLeftMs.toFloat(), 300f)
        assertEquals(0.5f, controller.volume, 0.02f)
        main.idleFor(Duration.ofSeconds(16))
        // At 61 s the timer has fired: playback is idle, the countdown is zero and the volume is
        // back at full.
        assertEquals(PlayState.IDLE to 0L, vm.playState to vm.sleepLeftMs)
        assertEquals(1f, controller.volume, 0f)
    }
}
