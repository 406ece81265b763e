package com.weldera.chibiradio.ui

import android.content.Intent
import com.weldera.chibiradio.data.BannerCache
import com.weldera.chibiradio.data.Settings
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BannerJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun opened() = shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString }

    @Test fun feedBannersShowInTheUiLanguageAndATapOpensOnlyAnAllowedLink() {
        val img = "https://vendor.example/dl/apps/chibiradio/img/"
        val feed = """{"banners":[{"id":"p","url":"https://sponsor-one.example/","images":["${img}en.png"],
            "lang_images":{"uk":["${img}uk.png"]},"start":"2000-01-01","end":"2999-12-31","rotate_seconds":8},
            {"id":"old","url":"https://sponsor-two.example/","images":["${img}old.png"],"end":"2001-01-01"}]}"""
        val files = mutableMapOf("/feed/banners.json" to feed.toByteArray(),
            "/dl/apps/chibiradio/img/en.png" to png, "/dl/apps/chibiradio/img/uk.png" to png)
        val cache = BannerCache(File(app.filesDir, "banners"))
        assertEquals("ok", cache.refresh(feedsAt(server, files)))
        // the expired campaign's picture is not fetched
        assertEquals(3, server.requestCount)

        Settings(app).language = "en"
        val vm = AppViewModel(app)
        assertTrue(vm.riskChekShown)
        val shown = vm.serverBanners.single()
        assertEquals(listOf(cache.imageFile("${img}en.png")) to 8_000L, shown.files to shown.rotateMs)
        vm.setLanguage("uk")
        assertEquals(listOf(cache.imageFile("${img}uk.png")), vm.serverBanners.single().files)

        vm.openRiskChek(shown.url)
        assertEquals("https://sponsor-one.example/", opened())
        // a link off the allow-list falls back to the feed's first banner
        vm.openRiskChek("https://elsewhere.example/")
        assertEquals("https://sponsor-one.example/", opened())

        // a refresh with a broken picture writes nothing: the banners shown stay
        files["/feed/banners.json"] = feed.replace("uk.png", "new.png").toByteArray()
        files["/dl/apps/chibiradio/img/new.png"] = "<html>".toByteArray()
        assertEquals("error", cache.refresh(feedsAt(server, files), force = true))
        assertEquals(listOf(cache.imageFile("${img}uk.png")), cache.current("uk").single().files)
    }
}
