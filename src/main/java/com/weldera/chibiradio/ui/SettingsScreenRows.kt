/*
 * Builds the settings toggles and the UI-profile selector from a Settings object and the view
 * model. Most rows write straight into s, while visualizer, festive and profile changes go through
 * view-model methods. Each handler stores the new value first and bumps tick last, so the
 * recomposition that tick triggers reads the updated setting.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldera.chibiradio.data.Settings

/** Toggle rows of the settings screen: autoplay → wifi rec → logos →
 *  visualizer → festive → https only, then the UI profile selector.
 *  Every change bumps [tick] so the screen recomposes. */
internal class SettingsScreenRows(private val vm: AppViewModel, private val s: Settings, private val tick: MutableIntState) {
    @Composable
    operator fun invoke() {
        ToggleRow(vm.t("autoplay"), s.autoplayLast, {
            s.autoplayLast = it; tick.intValue = tick.intValue + 1
        })
        ToggleRow(vm.t("wifi_rec"), s.scheduleWifiOnly, {
            s.scheduleWifiOnly = it; tick.intValue = tick.intValue + 1
        })
        ToggleRow(vm.t("logos"), s.showLogos, {
            s.showLogos = it; tick.intValue = tick.intValue + 1
        })
        // Visualizer and festive state live on the view model rather than in s, so these rows read
        // and write through its properties and setters.
        ToggleRow(vm.t("set_visualizer"), vm.vizOn, {
            vm.setVisualizer(it); tick.intValue = tick.intValue + 1
        })
        ToggleRow(vm.t("festive_setting"), vm.festiveOn, {
            vm.setFestive(it); tick.intValue = tick.intValue + 1
        })
        ToggleRow(vm.t("https_only"), s.httpsOnly, {
            s.httpsOnly = it; tick.intValue = tick.intValue + 1
        })
        // The flag is stored before refreshRiskChek runs, so the refresh sees the new setting.
        ToggleRow(vm.t("riskchek_setting"), s.showRiskChek, {
            s.showRiskChek = it; vm.refreshRiskChek(); tick.intValue = tick.intValue + 1
        })
        // UI profile selector (auto | phone | keypad)
        val profChoices =
            listOf("auto", "phone", "keypad").map { it to vm.t("ui_${it}") }
        // Options pair each profile key with its label, for example "phone" with vm.t("ui_phone");
        // selection matches on the key, and applyProfileSetting runs after the store so it reads
        // the new profile.
        SelectBox(
            label = vm.t("ui_profile"),
            value = vm.t("ui_${s.uiProfile}"),
            options = profChoices,
            selected = s.uiProfile,
            onSelect = { s.uiProfile = it; vm.applyProfileSetting(); tick.intValue = tick.intValue + 1 },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
}
