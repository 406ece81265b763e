package com.weldera.chibiradio.rec

import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import com.weldera.chibiradio.data.Station
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val audio = ByteArray(16) { it.toByte() }
    private val file = File(app.cacheDir, "rec.bin")

    /** An ICY stream with metaint 16: audio, title One, audio, title Two, audio. */
    private fun icyStream() = MockResponse().setHeader("Content-Type", "audio/mpeg").setHeader("icy-metaint", "16")
        .setBody(Buffer().write(audio).write(meta("One")).write(audio).write(meta("Two")).write(audio).writeByte(0))

    private fun meta(title: String): ByteArray {
        val text = "StreamTitle='$title';".toByteArray()
        val blocks = (text.size + 15) / 16
        return byteArrayOf(blocks.toByte()) + text.copyOf(blocks * 16)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Before
    fun setUp() {
        // After the stream ends the recorder reconnects; an empty queue answers 404 at once.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        RecordingHub.active.value = emptyList()
        RecordingHub.finished.value = null
        // No media provider runs here: the first MediaStore row's stream goes to a plain file.
        shadowOf(app.contentResolver).registerOutputStream(
            Uri.parse("content://media/external_primary/audio/media/1"), FileOutputStream(file))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun manualRecordingOfIcyStreamEndsAsFileWithTrackMarkers() {
        server.enqueue(icyStream())
        RecordingService.startManual(app, Station("s1", "Test FM"), server.url("/live").toString())
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor { RecordingHub.active.value.singleOrNull()?.state == Recorder.State.RECONNECTING }
        assertEquals("manual", RecordingHub.active.value.single().key)

        RecordingService.stopManual(app)
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor { RecordingHub.finished.value != null }
        assertArrayEquals(audio + audio + audio, file.readBytes())
        assertEquals(listOf("One" to 16L, "Two" to 32L),
            Tracks.loadMarkers(app, RecordingHub.finished.value!!).map { it.title to it.offset })
        assertTrue(RecordingHub.active.value.isEmpty())
        // The recording's thread hands the service's stop to the main thread.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun scheduledJobsAlarmStartsItsRecordingOnWifiOnlyAndAfterReboot() {
        server.enqueue(icyStream())
        val schedule = Schedule(File(app.filesDir, "schedule.json"))
        val station = Station("s2", "Night FM", url = server.url("/night").toString())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The broadcasts reach the receivers as the manifest declares them.
        fun fire(job: Job) {
            alarms.fireAlarm(alarms.scheduledAlarms.last { it.triggerAtMs == job.startMs })
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Wi-Fi only (the default) and no Wi-Fi: the job is marked, nothing starts.
        val offWifi = schedule.add(station, System.currentTimeMillis() - 1, 30)
        Alarms.set(app, offWifi)
        fire(offWifi)
        assertEquals(null, shadowOf(app).nextStartedService)

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // This one is armed again after a reboot.
        val job = schedule.add(station, System.currentTimeMillis(), 30)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        fire(job)
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor { RecordingHub.active.value.singleOrNull()?.state == Recorder.State.RECONNECTING }
        val info = RecordingHub.active.value.single()
        assertEquals(job.id to true, info.key to info.scheduled)
        schedule.load()
        assertEquals(listOf(Job.NO_WIFI, Job.RUNNING), schedule.jobs.map { it.status })

        service.destroy()
        waitFor { RecordingHub.active.value.isEmpty() }
        schedule.load()
        assertEquals(Job.DONE, schedule.jobs.last().status)
        assertArrayEquals(audio + audio + audio, file.readBytes())
    }

    /** What a recorder wrote, and whether it kept it. */
    private class MemorySink : RecordingSink {
        val out = ByteArrayOutputStream()
        var kept: Boolean? = null
        override fun open(fileName: String, mime: String) = out
        override fun displayName() = ""
        override fun finish(ok: Boolean, markers: List<TrackMarker>) { kept = ok }
    }

    /** Records [path] until [want] bytes are in, then stops; at most two reconnects in a row. */
    private fun record(path: String, want: Long): MemorySink {
        val sink = MemorySink()
        val rec = Recorder("Test FM", server.url(path).toString(), sink, retryPauseMs = 300, maxReconnects = 2)
        Thread(rec::run).start()
        waitFor { rec.bytes >= want || !rec.active }
        rec.stop()
        waitFor { !rec.active }
        assertEquals(Recorder.State.DONE to true, rec.state to sink.kept)
        return sink
    }

    @Test
    fun recordingsOutlastDropsAnHlsInitErrorAndARepeatedName() {
        // Three drops, each followed by a good reconnect: more than two in all, never two in a row.
        repeat(4) { server.enqueue(MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(audio))) }
        assertArrayEquals(audio + audio + audio + audio, record("/live", 64).out.toByteArray())

        // The init segment first answers an error page: it is fetched again, not written.
        val playlist = MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
            "#EXTINF:1,\ns0.m4s\n#EXTINF:1,\ns1.m4s\n#EXT-X-ENDLIST\n")
        for (r in listOf(playlist, MockResponse().setResponseCode(500).setBody("oops"), playlist,
                MockResponse().setBody("INIT"), MockResponse().setBody(Buffer().write(audio)),
                MockResponse().setBody(Buffer().write(audio)))) server.enqueue(r)
        assertArrayEquals("INIT".toByteArray() + audio + audio, record("/hls/a.m3u8", 36).out.toByteArray())

        // Before Android 10 the file is written straight to Music/ChibiRadio: a second recording within
        // the same minute, which fails, leaves the first one whole.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            for (ok in listOf(true, false)) MediaStoreSink(app).apply {
                open("Test FM_2026-12-16_10-00.mp3", "audio/mpeg").use { it.write(if (ok) audio else byteArrayOf(1)) }
                finish(ok, emptyList())
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertArrayEquals(audio, File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "ChibiRadio/Test FM_2026-12-16_10-00.mp3").readBytes())
    }
}
