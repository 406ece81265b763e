package com.weldera.chibiradio.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.weldera.chibiradio.HostRule
import com.weldera.chibiradio.MainActivity
import com.weldera.chibiradio.data.BannerCache
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BannerJobTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun opened() = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test fun feedBannersShowInTheUiLanguageAndATapOpensOnlyAnAllowedLink() {
        val pic = ByteArrayOutputStream().also { Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val img = "https://vendor.example/dl/apps/chibiradio/img/"
        val feed = """{"banners":[{"id":"p","url":"https://sponsor-one.example/","images":["${img}en.png"],
            "lang_images":{"uk":["${img}uk.png"]},"start":"2000-01-01","end":"2999-12-31","rotate_seconds":8},
            {"id":"old","url":"https://sponsor-two.example/","images":["${img}old.png"],"end":"2001-01-01"}]}"""
        val files = mutableMapOf("/feed/banners.json" to feed.toByteArray(),
            "/dl/apps/chibiradio/img/en.png" to pic, "/dl/apps/chibiradio/img/uk.png" to pic)
        val cache = BannerCache(File(app.filesDir, "banners"))

        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            lateinit var vm: AppViewModel
            sc.onActivity { vm = it.vm }
            // no feed yet: the bundled slides show
            val strip = rule.onNodeWithContentDescription(vm.t("riskchek_banner"))
            strip.assertExists()

            assertEquals("ok", cache.refresh(feedsAt(server, files)))
            // the expired campaign's picture is not fetched
            assertEquals(3, server.requestCount)
            rule.runOnUiThread { vm.setLanguage("en") }
            val shown = vm.serverBanners.single()
            assertEquals(listOf(cache.imageFile("${img}en.png")) to 8_000L, shown.files to shown.rotateMs)
            rule.waitUntil(5_000) { strip.performClick(); opened() == "https://sponsor-one.example/" }
            rule.runOnUiThread { vm.setLanguage("uk") }
            assertEquals(listOf(cache.imageFile("${img}uk.png")), vm.serverBanners.single().files)
            // a link off the allow-list falls back to the feed's first banner
            vm.openRiskChek("https://elsewhere.example/")
            assertEquals("https://sponsor-one.example/", opened())
            // "hide" takes the strip away until the 14 days are over
            rule.onNodeWithText(vm.t("riskchek_hide")).performClick()
            strip.assertDoesNotExist()
        }

        // a refresh with a broken picture writes nothing: the banners shown stay
        files["/feed/banners.json"] = feed.replace("uk.png", "new.png").toByteArray()
        files["/dl/apps/chibiradio/img/new.png"] = "<html>".toByteArray()
        assertEquals("error", cache.refresh(feedsAt(server, files), force = true))
        assertEquals(listOf(cache.imageFile("${img}uk.png")), cache.current("uk").single().files)
    }
}
