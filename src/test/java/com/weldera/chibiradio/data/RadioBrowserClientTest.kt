/*
 * Tests RadioBrowserClient against mock servers standing in for catalog mirrors, using a fixed
 * resolver, plain http and no shuffling, so the server order is predictable. It checks the search
 * filters and how results are cleaned up, failover past a server whose answer is not an array, the
 * home list's URL and its failure, and the favourites refresh by uuid.
 */
package com.weldera.chibiradio.data

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioBrowserClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val good = MockWebServer()
    private val bad = MockWebServer()

    @After
    fun stop() {
        good.shutdown()
        bad.shutdown()
    }

    /**
     * The resolver yields host:port for each server in the order passed; shuffle = false keeps
     * that order so failover can be tested.
     */
    private fun client(vararg servers: MockWebServer) =
        RadioBrowserClient(resolver = { servers.map { "${it.hostName}:${it.port}" } }, scheme = "http", shuffle = false)

    @Test
    fun catalogSearchSendsTheFiltersAndKeepsEachValidStationOnce() {
        good.enqueue(MockResponse().setBody("""[
            {"stationuuid":"a1","name":"Jazz  One","url":"http://s.test/1","tags":"jazz,smooth","countrycode":"de"},
            {"stationuuid":"a1","name":"Copy","url":"http://s.test/2"},
            {"stationuuid":"a2","name":"No stream","url":""}]"""))
        val q = SearchQuery(name = " jazz ", countrycode = "DE", httpsOnly = true)
        // The station with an empty url is dropped, the duplicate a1 keeps its first record, and
        // the doubled space in the name is collapsed.
        val found = ExtraStations.mergeSearch(client(good).search(q), q)

        assertEquals(listOf("a1" to "Jazz One"), found.map { it.uuid to it.name })
        val url = good.takeRequest().requestUrl!!
        assertEquals("/json/stations/search", url.encodedPath)
        // The name is trimmed, and the client adds hidebroken, clickcount order, reverse, offset 0
        // and limit 50; no other parameter is sent.
        assertEquals(mapOf("name" to "jazz", "countrycode" to "DE", "is_https" to "true", "hidebroken" to "true",
            "order" to "clickcount", "reverse" to "true", "offset" to "0", "limit" to "50"),
            url.queryParameterNames.associateWith { url.queryParameter(it) })
    }

    @Test
    fun aServerThatAnswersNoArrayIsPassedOverAndTheNextOneKept() {
        bad.enqueue(MockResponse().setBody("""{"error":"busy"}"""))
        good.enqueue(MockResponse().setBody("""[{"stationuuid":"b1","name":"Rock","url":"http://s.test/r"}]"""))
        good.enqueue(MockResponse().setBody("[]"))
        val c = client(bad, good)

        assertEquals(listOf("b1"), c.search(SearchQuery(tag = "rock")).map { it.uuid })
        // After failing over, the client stays on the good server: the next search goes straight
        // there, so bad is hit once and good twice.
        assertEquals("${good.hostName}:${good.port}", c.current)
        c.search(SearchQuery(tag = "pop"))
        assertEquals(1, bad.requestCount)
        assertEquals(2, good.requestCount)
    }

    @Test
    fun theHomeListAsksForTheCountryCodeAndAnAnswerThatIsNoListFails() {
        good.enqueue(MockResponse().setBody("""[{"stationuuid":"d1","name":"Eins","url":"http://s.test/1","countrycode":"de"}]"""))
        good.enqueue(MockResponse().setBody("""{"error":"busy"}"""))
        val c = client(good)

        assertEquals(listOf("d1"), c.countryStations(" de").map { it.uuid })
        // The code is trimmed and uppercased into the path.
        assertEquals("/json/stations/bycountrycodeexact/DE?hidebroken=true&order=clickcount&reverse=true", good.takeRequest().path)
        // "12" is no country code, so the request goes to UA instead, and its non-list reply makes
        // the call throw.
        assertThrows(RadioBrowserException::class.java) { c.countryStations("12") }
        assertEquals("/json/stations/bycountrycodeexact/UA", good.takeRequest().requestUrl!!.encodedPath)
    }

    @Test
    fun theFavouriteRefreshAsksOnlyForCatalogStationsAndTakesTheirFreshRecords() {
        val fav = Favorites(tmp.root.resolve("favorites.json"))
        listOf(Station("f1", "Old name", "http://s.test/f"), Station("custom:1", "Mine", "http://s.test/m")).forEach(fav::add)
        good.enqueue(MockResponse().setBody("""[{"stationuuid":"f1","name":"New name","url":"http://s.test/f"}]"""))
        val c = client(good)

        // Custom, local and blank ids are no catalog uuids, so no request is made; requestCount
        // below stays 1.
        assertEquals(emptyList<Station>(), c.byUuids(listOf("custom:1", "local:kardan", " ")))
        // Only f1 is fetched; refreshFrom takes its new record and leaves the custom favourite as
        // it was.
        fav.refreshFrom(c.byUuids(fav.items().map { it.uuid }))
        assertEquals(listOf("New name", "Mine"), fav.items().map { it.name })
        assertEquals("f1", good.takeRequest().requestUrl!!.queryParameter("uuids"))
        assertEquals(1, good.requestCount)
    }
}
