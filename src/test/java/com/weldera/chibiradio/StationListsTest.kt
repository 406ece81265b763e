/*
 * UI tests of the station lists. Each test writes a two-station cache into the app's files folder,
 * launches MainActivity and hands its AppViewModel to the test body. The checks read both the view
 * model's state and the JSON files it keeps, and drive the screen through the Compose rule. The
 * custom-station test answers playlist and stream requests from a local MockWebServer.
 */
package com.weldera.chibiradio

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.data.CustomStations
import com.weldera.chibiradio.data.Favorites
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.StationCache
import com.weldera.chibiradio.ui.AppViewModel
import com.weldera.chibiradio.ui.Catalog
import com.weldera.chibiradio.ui.Tab
import com.weldera.chibiradio.ui.resolveUrl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The station lists of the app: the home-country list with its genre sheet, favourites and the
 *  user's own stations. A day-fresh cache is on disk at start, so the app asks no catalog server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class StationListsTest {
    /**
     * With the lower order HostRule runs outside the compose rule: its setup comes first and its
     * teardown last.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val files = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
    /**
     * Used only by the custom-station test; shut down after every test.
     */
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun launch(block: (AppViewModel) -> Unit) {
        // Written before launch so the list is read from it; both stations are in UA.
        StationCache(File(files, "stations_cache.json")).save(listOf(
            Station("r1", "Rock FM", "http://s.test/r", tags = listOf("rock"), countrycode = "UA"),
            Station("j1", "Jazz FM", "http://s.test/j", tags = listOf("smooth jazz"), countrycode = "UA")))
        // onActivity runs synchronously here, so vm is set before block runs on the test thread;
        // use closes the activity after block returns.
        ActivityScenario.launch(MainActivity::class.java).use { sc -> var vm: AppViewModel? = null; sc.onActivity { vm = it.vm }; block(vm!!) }
    }

    /**
     * The list holds an entry with uuid local:kardan ahead of the cached stations, which keep the
     * cache's order.
     */
    @Test fun homeListComesFromTheCacheWithTheLocalStationAndTheGenreSheetFilters() = launch { vm ->
        assertEquals(listOf("local:kardan", "r1", "j1"), vm.stations.map { it.uuid })
        assertEquals(Catalog.OK, vm.catalog)
        // The sheet's button reads "<genres>: <all genres>"; the jazz row counts 1 because only
        // Jazz FM's "smooth jazz" tag matches.
        rule.onNodeWithText("${vm.t("genres")}: ${vm.t("all_genres")}").performClick()
        rule.onNodeWithText("${vm.t("genre_jazz")} (1)").performClick()
        rule.waitForIdle()
        // Choosing a genre sets the filter to "jazz" and closes the sheet.
        assertEquals("jazz" to false, vm.genreFilter to vm.genreSheet)
        rule.onNodeWithText("Jazz FM").assertExists()
        rule.onNodeWithText("Rock FM").assertDoesNotExist()
    }

    @Test fun theStarAddsAFavouriteThatIsKeptAndShownAndTakesItAway() = launch { vm ->
        rule.onNode(hasContentDescription("☆") and hasAnyAncestor(hasText("Rock FM"))).performClick()
        rule.waitForIdle()
        assertEquals(listOf("r1"), vm.favorites.map { it.uuid })
        assertEquals(listOf("r1"), Favorites(File(files, "favorites.json")).items().map { it.uuid })
        // onFirst because the tab's label can match more than one node.
        rule.onAllNodesWithText(vm.t(Tab.FAVORITES.key)).onFirst().performClick()
        rule.onNode(hasContentDescription("★") and hasAnyAncestor(hasText("Rock FM"))).performClick()
        rule.waitForIdle()
        assertTrue(vm.favorites.isEmpty())
        rule.onNodeWithText(vm.t("fav_empty")).assertExists()
    }

    @Test fun aCustomStationIsCheckedSavedEditedPlayedAndDeleted() = launch { vm ->
        server.dispatcher = object : Dispatcher() {
            // The playlist names its entry by the relative path "stream", so the probe must
            // resolve it against the playlist's URL; any other path answers as an MP3 stream with
            // icy headers.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/live.m3u")
                MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody("#EXTM3U\n#EXTINF:-1,Live\nstream\n")
            else MockResponse().setHeader("Content-Type", "audio/mpeg").setHeader("icy-name", "Test Live")
                .setHeader("icy-br", "128").setBody("ID3 audio bytes")
        }
        val list = server.url("/live.m3u").toString()
        val stream = server.url("/stream").toString()
        rule.runOnUiThread { vm.checkUrl(list) }
        // Up to 200 rounds of 50 ms; once probing is false, the remaining rounds do nothing.
        repeat(200) { if (vm.probing) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(Triple(true, stream, 128), vm.probe!!.let { Triple(it.ok, it.streamUrl, it.bitrate) })
        // With a blank name the saved station takes the stream's icy-name, and its codec reads
        // MP3.
        assertTrue(vm.saveCustom(null, "", list, "", ""))
        val st = vm.custom.single()
        assertEquals(listOf("Test Live", list, stream, "MP3"), listOf(st.name, st.url, st.urlResolved, st.codec))
        // Made a favourite before editing, so the favourite must follow the edit.
        vm.toggleFavorite(st)
        assertTrue(vm.saveCustom(st.uuid, "My Live", list, "jazz", ""))
        // An ftp URL is refused and returns false, leaving the edit from the previous save in
        // place.
        assertFalse(vm.saveCustom(st.uuid, "My Live", "ftp://x.test/a", "", ""))
        val edited = vm.custom.single()
        assertEquals(listOf(st.uuid, "My Live", listOf("jazz")), listOf(edited.uuid, edited.name, edited.tags))
        assertEquals(listOf(edited), vm.favorites)
        assertEquals(stream, runBlocking { vm.resolveUrl(edited) })
        // Deleting must clear the station from the custom list, from favourites and from
        // custom_stations.json.
        vm.deleteCustom(st.uuid)
        assertTrue(vm.custom.isEmpty() && vm.favorites.isEmpty())
        assertTrue(CustomStations(File(files, "custom_stations.json")).items().isEmpty())
    }
}
