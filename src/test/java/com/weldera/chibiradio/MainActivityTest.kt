/*
 * Tests MainActivity under Robolectric, with HostRule set up first, by acting on the UI through
 * clicks, key events, back presses or launch intents and then reading the activity's AppViewModel.
 * Screen text is looked up through vm.t(key), so the checks follow the active language rather than
 * fixed strings. In MainActivityTest the compose rule launches the activity itself.
 * LaunchExtrasTest uses an empty compose rule and launches its own intents through
 * ActivityScenario, so each launch can carry extras.
 */
package com.weldera.chibiradio

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.ai.openAiReply
import com.weldera.chibiradio.data.AppUpdate
import com.weldera.chibiradio.ui.KScreen
import com.weldera.chibiradio.ui.Sub
import com.weldera.chibiradio.ui.Tab
import com.weldera.chibiradio.ui.UiProfile
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens of MainActivity: the touch root with its tabs and sub-panels, the keypad root with its
 *  keys. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 runs HostRule's before() ahead of the activity launch, so the service binder, the
     * network capability and the reset view-model factory are already in place when MainActivity
     * first builds its view model.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each use reads the view model of the activity the rule holds at that
     * moment.
     */
    private val vm get() = rule.activity.vm

    /**
     * The substring match with onFirst passes when the text sits inside a longer label or appears
     * in several nodes; it fails only when no node matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()

    @Test fun touchStartsOnStationsAndEachTabOpens() {
        assertEquals(UiProfile.PHONE, vm.profile)
        shows(vm.t("all_genres"))
        // Each tab maps to a string key that its own screen shows; mapOf keeps this order, so
        // STATIONS comes last and the loop ends on the starting tab.
        val marks = mapOf(Tab.CATALOG to "cat_name", Tab.FAVORITES to "my_stations", Tab.RECORDS to "files",
            Tab.ASSISTANT to "ai_now_btn", Tab.SETTINGS to "festive_setting", Tab.STATIONS to "all_genres")
        for ((tab, key) in marks) {
            // Tabs are found by their label text; onFirst picks one node when the label also
            // appears elsewhere on screen.
            rule.onAllNodesWithText(vm.t(tab.key)).onFirst().performClick()
            rule.waitForIdle()
            assertEquals(tab, vm.tab)
            shows(vm.t(key))
        }
    }

    @Test fun subPanelsOpenAndBackReturns() {
        rule.onAllNodesWithText(vm.t("settings")).onFirst().performClick()
        // Each triple is a settings row's key, the Sub it should open and a text only that panel
        // shows.
        for ((row, sub, mark) in listOf(Triple("ai_settings", Sub.AI, "ai_mode"), Triple("ai_log", Sub.AI_LOG, "ai_log_empty"),
                Triple("about", Sub.ABOUT, "about_text"))) {
            // The row is scrolled into view first, because the settings list can be longer than
            // the screen.
            rule.onNodeWithText(vm.t(row)).performScrollTo().performClick()
            assertEquals(sub, vm.sub)
            shows(vm.t(mark))
            // Back goes through the activity's dispatcher on the UI thread; one press must close
            // the panel to Sub.NONE and leave the settings list showing for the next row.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            assertEquals(Sub.NONE, vm.sub)
        }
    }

    @Test fun theOnPhoneModeIsChosenInTouchSettingsAndShowsTheModelCard() {
        rule.onAllNodesWithText(vm.t("settings")).onFirst().performClick()
        rule.onNodeWithText(vm.t("ai_settings")).performScrollTo().performClick()
        // The keypad's line is not shown on a touch phone; the mode choice cycles off, server, cloud, phone.
        rule.onNodeWithText(vm.t("dev_na_keypad"), substring = true).assertDoesNotExist()
        // Starting from off, three clicks pass server and cloud and land on phone; a different
        // starting mode would end elsewhere and fail the next check.
        repeat(3) { rule.onNodeWithText(vm.t("ai_mode"), substring = true).performClick() }
        rule.onNodeWithText(vm.t("ai_mode") + ": " + vm.t("mode_device")).assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on the settings list, the model card names vm.llmModel.title and offers a download.
        rule.onNodeWithText(vm.t("dev_model", "m" to vm.llmModel.title)).performScrollTo()
        rule.onNodeWithText(vm.t("dev_download")).performScrollTo().assertExists()
    }

    @Test fun theAiSettingsLogRowOpensTheLogOnTouch() {
        // The AI settings panel is opened by setting vm.sub directly rather than by navigating to
        // it.
        rule.runOnUiThread { vm.sub = Sub.AI }
        rule.onNodeWithText(vm.t("ai_log")).performScrollTo().performClick()
        assertEquals(Sub.AI_LOG, vm.sub)
        shows(vm.t("ai_log_empty"))
    }

    @Test fun theAssistantTabTranslatesTheTypedText() {
        // The server holds one queued OpenAI-style reply, and the settings point the app's local
        // openai mode at its port.
        val ai = MockWebServer().apply { enqueue(openAiReply("Good evening")) }
        vm.settings.apply { aiMode = "local"; aiServerKind = "openai"; aiLocalUrl = "http://localhost:${ai.port}"; aiLocalModel = "m1" }
        rule.onAllNodesWithText(vm.t("assistant")).onFirst().performClick()
        // The assistant screen scrolls, so the input field is brought into view through its
        // scrollable container before typing.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(vm.t("ai_text_ph")))
        rule.onNodeWithText(vm.t("ai_text_ph")).performTextInput("Добрий вечір")
        rule.onNodeWithText(vm.t("ai_translate")).performClick()
        rule.waitUntil(10_000) { vm.aiText == "Good evening" }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Good evening"))
        // takeRequest returns the request the app sent; its body must contain the typed text.
        assertTrue(ai.takeRequest().body.readUtf8().contains("Добрий вечір"))
        ai.shutdown()
    }

    @Test fun anOfferedUpdateShowsItsNotesInTheAppsLanguage() {
        rule.runOnUiThread {
            // The language is switched before the update is offered; the notes carry both en and
            // uk text, so finding the uk text shows they follow the app language.
            vm.setLanguage("uk")
            vm.update = AppUpdate("1.3.0", 13, "https://vendor.example/a.apk", "00", mapOf("en" to "Fixes", "uk" to "Виправлення"))
        }
        rule.onAllNodesWithText(vm.t("settings")).onFirst().performClick()
        rule.onNodeWithText(vm.t("upd_whats_new")).performScrollTo()
        rule.onNodeWithText("Виправлення").assertExists()
    }

    @Test fun keypadStartsOnTheMenuAndKeysReachKeypad() {
        // Changing the setting alone does not switch the UI; applyProfileSetting must then be
        // called, on the UI thread.
        rule.runOnUiThread { vm.settings.uiProfile = "keypad"; vm.applyProfileSetting() }
        assertEquals(UiProfile.KEYPAD, vm.profile)
        shows(vm.t("kp_select"))
        // Each press sends a down and then an up event through the activity, as a hardware key
        // would.
        fun press(code: Int) = rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // From the menu, key 2 opens CATALOG; MENU then brings the menu back to the top of the
        // keypad stack.
        press(KeyEvent.KEYCODE_2)
        assertEquals(KScreen.CATALOG, vm.keypad.top)
        shows(vm.t("cat_name"))
        press(KeyEvent.KEYCODE_MENU)
        assertEquals(KScreen.MENU, vm.keypad.top)
    }
}

/** Launch extras reach AppViewModel through MainActivity.applyDebugExtras. */
@RunWith(RobolectricTestRunner::class)
class LaunchExtrasTest {
    @get:Rule(order = 0) val host = HostRule()
    /**
     * The empty rule launches no activity, leaving each test free to launch its own intent.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Each pair becomes a string extra on an explicit intent for MainActivity.
     */
    private fun intent(vararg e: Pair<String, String>) =
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply { e.forEach { putExtra(it.first, it.second) } }

    @Test fun extrasDriveTheApp() {
        ActivityScenario.launch<MainActivity>(intent("t" to "catalog", "cq" to "jazz", "ctag" to "rock",
            "lang" to "uk", "theme" to "dark", "open" to "sleep")).use { sc ->
            sc.onActivity { a ->
                assertEquals(Tab.CATALOG, a.vm.tab)
                assertEquals("jazz" to "rock", a.vm.catQuery.name to a.vm.catQuery.tag)
                assertEquals("uk", a.vm.lang)
                assertEquals("dark", a.vm.themeMode.key)
                // The single extra open=sleep is expected to open both the player and its sleep
                // sheet.
                assertEquals(true to true, a.vm.playerOpen to a.vm.sleepSheet)
            }
        }
    }

    @Test fun keypadExtrasOpenTheScreen() {
        ActivityScenario.launch<MainActivity>(intent("profile" to "keypad", "k" to "favorites")).use { sc ->
            sc.onActivity { a ->
                assertEquals(UiProfile.KEYPAD, a.vm.profile)
                // k=favorites pushes FAVORITES above MENU, so the stack holds exactly those two
                // screens.
                assertEquals(listOf(KScreen.MENU, KScreen.FAVORITES), a.vm.keypad.stack.toList())
            }
        }
    }
}
