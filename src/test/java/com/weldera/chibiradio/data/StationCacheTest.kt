/*
 * Saves a station list under a clock the test controls and checks what load returns and when the
 * save stops being fresh.
 */
package com.weldera.chibiradio.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun theHomeListComesBackWholeAndIsFreshForADay() {
        var now = 1_000_000L
        val cache = StationCache(tmp.root.resolve("stations_cache.json")) { now }
        val st = Station("u1", "Kyiv FM", "http://s.test/k", tags = listOf("pop", "news"), bitrate = 128,
            hls = true, countrycode = "UA", language = "ukrainian")
        val saved = cache.save(listOf(st, Station("", "no uuid", "http://s.test/x")))

        // The station without a uuid is not stored; load returns the rest with the same save time
        // that save returned.
        assertEquals(listOf(st) to saved, cache.load())
        now += StationCache.TTL_MS - 1
        // Fresh means strictly under TTL_MS: one millisecond before the limit passes, and at the
        // limit it fails.
        assertTrue(cache.isFresh(saved))
        now += 1
        assertFalse(cache.isFresh(saved))
        // A save time in the future and a missing one are both stale.
        assertFalse(cache.isFresh(now + 1))
        assertFalse(cache.isFresh(null))
    }
}
