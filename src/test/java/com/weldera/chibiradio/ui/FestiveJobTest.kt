package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.FestiveThemes
import com.weldera.chibiradio.data.Garland
import com.weldera.chibiradio.data.Settings
import com.weldera.chibiradio.data.ThemeCache
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FestiveJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun builtInThemeByDateThenTheFeedsThemeWithItsPicturesAndTheSettingTurnsThemOff() {
        val vm = AppViewModel(app)
        vm.setDebugDate("2026-12-25")
        assertEquals("christmas", vm.festive?.id)
        assertEquals(Garland.LIGHTS, vm.festive?.garland)
        assertEquals("christmas", FestiveThemes.wallKey(vm.festive!!))
        assertTrue(C.wall)
        vm.setFestive(false)
        assertNull(vm.festive)
        assertFalse(C.wall || Settings(app).festiveThemes)
        vm.setFestive(true)

        val img = "https://vendor.example/dl/apps/chibiradio/img/"
        val feed = """{"themes":[{"id":"fair","start":"2026-05-01","end":"2026-05-03","particles":"stars",
            "image":"${img}garland.png","background":"${img}wall.png"},
            {"id":"off","enabled":false,"start":"05-01","end":"05-03","particles":"snow"}]}"""
        val fetch = feedsAt(server, mapOf("/dl/apps/chibiradio/themes.json" to feed.toByteArray(),
            "/dl/apps/chibiradio/img/garland.png" to png, "/dl/apps/chibiradio/img/wall.png" to png))
        val cache = ThemeCache(File(app.filesDir, "themes"))
        assertEquals("ok", cache.refresh(fetch))
        assertEquals("skipped", cache.refresh(fetch))
        assertEquals(3, server.requestCount)

        // the next start reads the feed's list from the cache
        val next = AppViewModel(app)
        next.setDebugDate("2026-05-02")
        assertEquals("fair", next.festive?.id)
        assertTrue(File(next.festiveImage!!).exists() && File(next.festiveWall!!).exists())
        next.setDebugDate("2026-05-04")
        assertNull(next.festive)
    }
}
