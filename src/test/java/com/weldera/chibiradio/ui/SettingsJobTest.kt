package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.SearchQuery
import com.weldera.chibiradio.data.Settings
import com.weldera.chibiradio.data.ThemeMode
import com.weldera.chibiradio.player.Viz
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun eachSettingIsKeptAndTakesEffectWhereItIsRead() {
        val vm = AppViewModel(app)
        var themed = 0
        vm.onThemeSetting = { themed++ }
        vm.setTheme(ThemeMode.DARK)
        vm.setLanguage("uk")
        vm.setVisualizer(false)
        vm.setDebugDate("2026-12-31")
        vm.setFestive(false)
        vm.setHomeCountry("de")
        // the settings rows write these straight into Settings
        vm.settings.httpsOnly = true
        vm.settings.keypadLogos = true
        vm.settings.showLogos = false

        assertEquals(1, themed)
        assertEquals(L.t("uk", "settings"), vm.t("settings"))
        assertFalse(Viz.enabled)
        assertNull(vm.festive)
        assertEquals("true", vm.setCatFilter(SearchQuery(name = "jazz")).let { vm.catQuery.params()["is_https"] })
        assertFalse(vm.logosOn())
        vm.profile = UiProfile.KEYPAD
        assertEquals(true, vm.logosOn())
        openBatterySettings(vm)
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // the next start reads them back
        val s = Settings(app)
        assertEquals("DE", s.homeCountry)
        val next = AppViewModel(app)
        assertEquals(listOf<Any>(ThemeMode.DARK, "uk", false, false),
            listOf(next.themeMode, next.lang, next.vizOn, next.festiveOn))
    }
}
