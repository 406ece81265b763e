package com.weldera.chibiradio.ui

import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldera.chibiradio.data.Settings
import com.weldera.chibiradio.rec.RecInfo

// Settings list content; keyed items carry the generation counter so they are rebuilt when it changes.
private fun settingsItems(m: AppViewModel, gen: MutableIntState, screen: KScreen,
                          s: Settings, lz: LazyListScope) {
    lz.item(key = "lang${gen.intValue}") { settingsLanguage(screen, m, gen) }
    lz.item(key = "prof${gen.intValue}") { settingsProfile(screen, m, s, gen) }
    // Unkeyed items do not carry gen, so bumping the counter does not rebuild them.
    lz.item { settingsSignIn(screen, m, s) }
    lz.item(key = "https${gen.intValue}") { settingsHttps(screen, m, s, gen) }
    lz.item(key = "logo${gen.intValue}") { settingsLogo(screen, m, s, gen) }
    lz.item(key = "viz${gen.intValue}") { settingsViz(screen, m, gen) }
    lz.item(key = "auto${gen.intValue}") { settingsAuto(screen, m, s, gen) }
    lz.item(key = "theme${gen.intValue}") { settingsTheme(screen, m, gen) }
    lz.item(key = "festive${gen.intValue}") { settingsFestive(screen, m, gen) }
    lz.item { settingsBackup(screen, m) }
    lz.item { settingsCache(screen, m) }
    // Shown only when self-update is enabled and an update is known; otherwise the items below
    // move up one position.
    if (m.selfUpdate && m.update != null) lz.item { settingsUpdate(screen, m) }
    lz.item { settingsAbout(screen, m) }
    lz.item { settingsFooter(m) }
}

/**
 * Looks up the translated "on" or "off" text for a flag.
 */
fun onOff(vm: AppViewModel, v: Boolean): String = vm.t(if (v) "on" else "off")

fun openBatterySettings(vm: AppViewModel) {
    val ctx = vm.getApplication<android.app.Application>()
    // A device without this settings screen throws ActivityNotFoundException, so the failure is
    // shown as a translated message instead of crashing.
    runCatching {
        // Starting an activity from the application context rather than an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        ctx.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { vm.message = vm.t("battery_none") }
}

@Composable
fun KSpacer() { Spacer(Modifier.height(4.dp)) }

@Composable
fun KRow(content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { content() }
}

internal fun setEditText1(s: MutableState<String>, v: String) { s.value = v }
internal fun setEditText2(s: MutableState<String>, v: String) { s.value = v }
internal fun setAssistantText(s: MutableState<String>, v: String) { s.value = v }
internal fun setCatalogText(s: MutableState<String>, v: String) { s.value = v }
private fun setFieldText(s: MutableState<String>, v: String) { s.value = v }
internal fun setPickerText(s: MutableState<String>, v: String) { s.value = v }
internal fun setSettingsInt(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setEditText3(s: MutableState<String>, v: String) { s.value = v }
internal fun setJumpIndexFirst(s: MutableIntState, v: Int) { s.intValue = v }
private fun setJumpIndexSecond(s: MutableIntState, v: Int) { s.intValue = v }
private fun State<List<RecInfo>>.playerRecordings(): List<RecInfo> = value
