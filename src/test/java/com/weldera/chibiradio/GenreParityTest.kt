/*
 * Builds MainActivity with Robolectric without starting it, runs its genreParityCheck by
 * reflection and expects the last ChibiGenres log line to report six stations, no differences and
 * a passing self-check.
 */
package com.weldera.chibiradio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The debug-build genre check reads assets/genre_parity.tsv and finds the app's mapping equal to it. */
@RunWith(RobolectricTestRunner::class)
class GenreParityTest {
    @Test fun theParityFileMatchesTheGenreMapping() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // isAccessible = true lets the check run even though it is not public.
        MainActivity::class.java.getDeclaredMethod("genreParityCheck").apply { isAccessible = true }.invoke(activity)
        assertEquals("GENRE_PARITY stations=6 differences=0 selfCheck=true", ShadowLog.getLogsForTag("ChibiGenres").last().msg)
    }
}
