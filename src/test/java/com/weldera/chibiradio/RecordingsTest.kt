/*
 * Checks under Robolectric that a recording row in the media store reaches the view model's file
 * list, opens through a view intent and is cut into tracks at its saved markers. The test first
 * seeds the fake content resolver with one audio row and its bytes, and registers output streams
 * for the track rows. It then saves the markers and builds the view model. After that it polls the
 * model's state while pumping the main looper, so background results can land.
 */
package com.weldera.chibiradio

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.rec.TrackMarker
import com.weldera.chibiradio.rec.Tracks
import com.weldera.chibiradio.ui.AppViewModel
import com.weldera.chibiradio.ui.KRecordOpenAction
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Records tab's saved recordings: listed from the media store, opened in a player, split into tracks. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule val host = HostRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Owns the view model made below; clearing it in tearDown calls the model's onCleared and
     * cancels its viewModelScope.
     */
    private val store = ViewModelStore()

    @After fun tearDown() = store.clear()

    /**
     * Polls the condition, idling the main looper each round so posted results are delivered, and
     * sleeping 20 ms so worker threads move on; it fails with "timed out" after 10 s of wall time,
     * and returns at once if the condition already holds.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun aRecordingIsListedOpenedAndSplitAtItsTitles() {
        val media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Byte i holds i / 1000, so each 1000-byte block has its own value (index 70_000 holds 70,
        // index 219_999 holds 219, wrapped by toByte); a cut at a wrong offset shows in the array
        // comparisons.
        val audio = ByteArray(220_000) { (it / 1000).toByte() }
        // A saved recording's row as a phone's media store keeps it (path with its end slash, size noted).
        val resolver = app.contentResolver
        val rec = resolver.insert(media, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "show.mp3")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/ChibiRadio/")
            // Matches the array's length, which the file list must report as f.size 220_000L.
            put(MediaStore.Audio.Media.SIZE, audio.size)
        })!!
        // The file's bytes, and the tracks' rows' streams (the media provider refuses MediaStoreSink's mode).
        shadowOf(resolver).registerInputStream(rec, audio.inputStream())
        // Streams for content ids 2, 3 and 4, the rows after the recording's; tracks[0..2] must
        // receive the tracks in order.
        val tracks = List(3) { ByteArrayOutputStream().also { o -> shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(media, "${it + 2}"), o) } }
        // The markers the recorder saved: a 10 kB piece (an advert) is too short to be a track.
        Tracks.saveMarkers(app, "show.mp3", listOf(TrackMarker(1_000, 0.1, "One"), TrackMarker(70_000, 4.4, "Two"),
            TrackMarker(140_000, 8.8, "Ad"), TrackMarker(150_000, 9.4, "Three")))

        // AndroidViewModelFactory passes the Application into AppViewModel; the model is kept in
        // store.
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        // The list is filled off the test thread, so it is empty right after construction.
        waitFor { vm.files.isNotEmpty() }
        val f = vm.files.single()
        assertEquals(Triple("show.mp3", rec, 220_000L), Triple(f.name, f.uri, f.size))

        KRecordOpenAction(app, f)()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, rec, "audio/*"), listOf(open.action, open.data, open.type))

        // Markers at 1_000, 70_000, 140_000 and 150_000 give pieces 1_000..70_000,
        // 70_000..140_000, 140_000..150_000 (10_000 bytes, dropped) and 150_000..220_000 (to the
        // file's end); the first 1_000 bytes go to no track.
        vm.split(f)
        // The message is set only once the split has finished.
        waitFor { vm.message != null }
        assertEquals(vm.t("split_done", "n" to 3), vm.message)
        assertArrayEquals(audio.copyOfRange(1_000, 70_000), tracks[0].toByteArray())
        assertArrayEquals(audio.copyOfRange(70_000, 140_000), tracks[1].toByteArray())
        assertArrayEquals(audio.copyOfRange(150_000, 220_000), tracks[2].toByteArray())
    }
}
