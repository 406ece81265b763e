package com.weldera.chibiradio

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import com.weldera.chibiradio.data.Genres
import com.weldera.chibiradio.data.ThemeMode
import com.weldera.chibiradio.llm.LocalLlm
import com.weldera.chibiradio.ui.AppViewModel
import com.weldera.chibiradio.ui.C
import com.weldera.chibiradio.ui.ChibiApp
import com.weldera.chibiradio.ui.ChibiTheme
import com.weldera.chibiradio.ui.KScreen
import com.weldera.chibiradio.ui.Keypad
import com.weldera.chibiradio.ui.ProfileDetector
import com.weldera.chibiradio.ui.Sub
import com.weldera.chibiradio.ui.Tab
import com.weldera.chibiradio.ui.UiProfile

// A single Activity; screens are drawn with Compose.
class MainActivity : ComponentActivity() {
    val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the window and system bars are styled before the first frame.
        applyTheme()
        vm.onThemeSetting = { applyTheme() }
        // Ask for the notification permission on Android 13+.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        detectProfile()
        vm.onProfileSetting = { detectProfile() }

        // Open the records tab when the launching intent asks for it.
        if (intent?.getStringExtra("tab") == "records") vm.tab = Tab.RECORDS
        applyDebugExtras(intent)

        // Reads an asset, so it runs off the main thread, and only in debug builds.
        if (BuildConfig.DEBUG) Thread { genreParityCheck() }.start()

        setContent { ChibiTheme { ChibiApp(vm) } }
    }

    /** Debug check: compare this device's genre mapping against the PC reference
     *  in genre_parity.tsv and log every difference. */
    private fun genreParityCheck() {
        try {
            val lines = assets.open("genre_parity.tsv").bufferedReader()
                .readLines().filter { it.isNotEmpty() }
            val diffs = lines.count { row ->
                val (cat, pcGenres) = row.split("\t")
                // An empty category must become an empty list, because splitting "" yields one
                // empty element.
                val android = Genres
                    .stationGenres(if (cat.isEmpty()) emptyList() else cat.split("|"))
                    .joinToString(",")
                // Compared as comma-joined text, so the same genres in a different order count as
                // a difference.
                if (android != pcGenres) {
                    Log.w("ChibiGenres", "$cat -> $android (PC: $pcGenres)")
                    true
                } else false
            }
            Log.i("ChibiGenres", "GENRE_PARITY stations=${lines.size} " +
                "differences=$diffs selfCheck=${Genres.selfCheck()}")
        } catch (e: Exception) {
            Log.w("ChibiGenres", "parity check skipped: ${e.javaClass.simpleName}")
        }
    }

    /** Resolve the Auto theme against the system night mode, set the
     *  system-bar styles to match and paint the window background. */
    private fun applyTheme() {
        val systemDark = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val dark = vm.themeMode.isDark(systemDark)
        // C.dark is set before C.card and C.bg are read below.
        C.dark = dark
        enableEdgeToEdge(
            statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = if (dark) SystemBarStyle.dark(C.card.toArgb())
                else SystemBarStyle.light(C.card.toArgb(),
                    C.card.toArgb()),
        )
        window.setBackgroundDrawable(ColorDrawable(
            C.bg.toArgb()))
    }

    override fun onResume() {
        super.onResume()
        // Re-apply the festive theme each time the app comes to front.
        vm.applyFestive()
    }

    /** Resolve the effective profile from the saved choice and the hardware,
     *  then push it to the ViewModel. */
    private fun detectProfile() {
        val config = resources.configuration
        val touch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // With no navigation hardware, only a 12-key keypad counts as keys; any other navigation
        // type counts.
        val hasKeys = when (config.navigation) {
            Configuration.NAVIGATION_NONAV, Configuration.NAVIGATION_UNDEFINED ->
                config.keyboard == Configuration.KEYBOARD_12KEY
            else -> true
        }
        vm.profile = ProfileDetector.detect(
            vm.settings.uiProfile, touch, hasKeys,
            config.smallestScreenWidthDp, config.screenWidthDp,
        )
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Under memory pressure, release the on-device model.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) LocalLlm.instance?.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Night mode and screen size may have changed, so theme and profile are resolved again.
        applyTheme()
        detectProfile()
    }

    /** On keypad devices, route fresh key presses through the
     *  [Keypad] controller first. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first press goes to Keypad, so holding a key does not repeat its action.
        // Repeats, and keys Keypad declines, fall through.
        if (vm.profile == UiProfile.KEYPAD && event.repeatCount == 0
            && Keypad.handle(vm, keyCode)
        ) return true
        // The right soft key on a keypad device sends the task to the background.
        if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT &&
            vm.profile == UiProfile.KEYPAD) {
            moveTaskToBack(true)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Switch to the records tab when a new intent asks for it. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getStringExtra("tab") == "records") vm.tab = Tab.RECORDS
        applyDebugExtras(intent)
    }
    private fun applyDebugExtras(i: Intent?) {
        // With no intent or no extras, nothing changes.
        val e = i?.extras ?: return
        e.getString("lang")?.let { vm.setLanguage(it) }
        e.getString("theme")?.let { vm.setTheme(ThemeMode.of(it)) }
        e.getString("date")?.let { vm.setDebugDate(it) }
        e.getString("t")?.let { v -> Tab.entries.find { it.key == v }
            ?.let { vm.tab = it; vm.sub = Sub.NONE } }
        e.getString("sub")?.let { v ->
            vm.sub = when (v) { "ai" -> Sub.AI
                "ailog" -> Sub.AI_LOG
                "about" -> Sub.ABOUT
                else -> Sub.NONE }
        }
        e.getString("profile")?.let { vm.settings.uiProfile = it; detectProfile() }
        e.getString("k")?.let { code ->
            KScreen.entries.find { it.name.equals(code, true) }
                ?.let { screen -> vm.keypad.menu(); if (screen != KScreen.MENU) vm.keypad.go(screen) }
        }
        // Category pre-filters.
        e.getString("cq")?.let { vm.setCatFilter(vm.catQuery.copy(name = it)) }
        e.getString("ccountry")?.let { vm.setCatFilter(vm.catQuery.copy(countrycode = it)) }
        e.getString("ctag")?.let { vm.setCatFilter(vm.catQuery.copy(tag = it)) }
        e.getString("clang")?.let { vm.setCatFilter(vm.catQuery.copy(language = it)) }
        // One-shot actions:
        e.getString("ask")?.let { vm.aiSearch(it) }                    // run an AI search
        // An unknown genre clears the filter.
        e.getString("genre")?.let { g -> vm.genreFilter = if (Genres.ALL.contains(g)) g else null }
        e.getString("aimode")?.let { m -> vm.settings.aiMode = m }
        e.getString("play")?.let { q ->                                // play a station by name match
            vm.stations.firstOrNull { it.name.startsWith(q) }?.let { vm.play(it) } }
        e.getString("fav")?.let { q ->                                 // favourite a station by name match
            vm.stations.firstOrNull { it.name.startsWith(q) }?.let { if (!vm.isFavorite(it.uuid)) vm.toggleFavorite(it) } }
        // Toggles only when the wanted state differs from the current one.
        e.getString("rec")?.let { v -> if ((v == "start") != vm.isRecordingManual()) vm.toggleRecording() } // "start", anything else stops
        // A value that is not a number is ignored.
        e.getString("sleep")?.toIntOrNull()?.let { vm.startSleep(it) } // set a sleep timer
        // "open" leaves a surface showing; all such flags are reset first.
        vm.genreSheet = false; vm.playerOpen = false; vm.sleepSheet = false
        // A missing or unknown value leaves every surface closed. "sleep" opens the player under
        // its sheet.
        when (e.getString("open")) {                                   // "genres"|"player"|"sleep"
            "genres" -> vm.genreSheet = true
            "player" -> vm.playerOpen = true
            "sleep"  -> { vm.playerOpen = true; vm.sleepSheet = true }
        }
    }
}
