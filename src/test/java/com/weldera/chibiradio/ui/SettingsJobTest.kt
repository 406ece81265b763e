package com.weldera.chibiradio.ui

import android.os.Looper
import com.weldera.chibiradio.HostRule
import com.weldera.chibiradio.data.SearchQuery
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.Settings
import com.weldera.chibiradio.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val host = HostRule()

    @Test fun eachSettingIsKeptAndTakesEffectWhereItIsRead() {
        val vm = AppViewModel(app)
        var themed = 0
        vm.onThemeSetting = { themed++ }
        vm.setTheme(ThemeMode.DARK)
        vm.setLanguage("uk")
        vm.setVisualizer(false)
        vm.setHomeCountry("de")
        // the settings rows write these straight into Settings
        vm.settings.httpsOnly = true
        vm.settings.keypadLogos = true
        vm.settings.showLogos = false

        assertEquals(1, themed)
        assertEquals(L.t("uk", "settings"), vm.t("settings"))
        vm.setCatFilter(SearchQuery(name = "jazz"))
        assertEquals("true", vm.catQuery.params()["is_https"])
        assertFalse(vm.logosOn())
        vm.profile = UiProfile.KEYPAD
        assertEquals(true, vm.logosOn())
        openBatterySettings(vm)
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        vm.settings.autoplayLast = true
        vm.settings.lastStation = Station("custom:1", "Mine", "http://localhost:9/live.mp3").toJson().toString()

        // the next start reads them back, and plays the last station once the player is connected
        val s = Settings(app)
        assertEquals("DE", s.homeCountry)
        val next = AppViewModel(app)
        val end = System.currentTimeMillis() + 10_000
        while (next.playState == PlayState.IDLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Mine" to PlayState.CONNECTING, next.current?.name to next.playState)
        assertEquals(Triple(ThemeMode.DARK, "uk", false), Triple(next.themeMode, next.lang, next.vizOn))
    }
}
