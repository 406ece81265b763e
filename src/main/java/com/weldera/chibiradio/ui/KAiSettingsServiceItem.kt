/*
 * Settings row naming the cloud AI provider; each tap steps to the next preset key, wrapping
 * around, and bumps tick to redraw.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.ai.CLOUD_PRESETS
import com.weldera.chibiradio.data.Settings

// Anbieter durchschalten; hat der Vorschlag eine URL, werden URL und Modell
// daraus übernommen.
@Composable
internal fun KAiSettingsServiceItem(screen: KScreen, st: Settings, vm: AppViewModel, tick: MutableIntState) {
    val preset = CLOUD_PRESETS[st.aiCloudProvider]
    // A provider absent from the presets reads as not chosen; an empty preset name reads as other
    // service.
    val name = (preset?.first?.ifEmpty { vm.t("other_service") } ?: vm.t("not_chosen"))
    KItem(screen = screen, id = "svc", title = vm.t("service") + ": " + name, onClick = remember(st) {
        {
            val keys = CLOUD_PRESETS.keys.toList()
            // An unknown provider gives index -1, so it moves to key 0; with three keys, index 2
            // wraps to 0.
            val next = keys[(keys.indexOf(st.aiCloudProvider) + 1) % keys.size]
            st.aiCloudProvider = next
            val p = CLOUD_PRESETS[next]
            if (p != null && p.second.isNotEmpty()) {
                st.aiCloudUrl = p.second
                st.aiCloudModel = p.third
            }
            tick.intValue++
        }
    })
}
