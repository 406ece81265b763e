/*
 * Feeds a hostile model wish through WishValidator and CatalogPlanner and checks the parameters of
 * each catalog query it yields.
 */
package com.weldera.chibiradio.ai

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogPlannerTest {
    @Test
    fun anUntrustedWishBecomesAtMostFourSafeCatalogRequests() {
        val wish = WishValidator.from(JSONObject("""{"tags":["Jazz","jazz ","<b>x</b>"],"cities":["Lviv"],
            "countrycode":"UA","language":"ukrainian","mood":"calm","order":"drop table"}"""))
        val params = CatalogPlanner.queries(wish, httpsOnly = true).map { it.params() }

        // The duplicate tags collapse to one "jazz" and the markup tag is dropped; chillout and
        // lounge, named in no input field, are added, and the city query comes last, ordered by
        // clickcount instead of the bogus order value.
        assertEquals(listOf("jazz" to null, "chillout" to null, "lounge" to null, "jazz" to "lviv"),
            params.map { it["tag"] to it["state"] })
        assertEquals(listOf("votes", "votes", "votes", "clickcount"), params.map { it["order"] })
        params.forEach {
            assertEquals(listOf("UA", "ukrainian", "true", "50"),
                listOf(it["countrycode"], it["language"], it["is_https"], it["limit"]))
        }
    }
}
