/*
 * Shows the current AI mode as a clickable item that cycles Settings.aiMode through the given mode
 * pairs and bumps a shared tick counter.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

internal class AiModeItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val modes: List<Pair<String, String>>,
    private val st: Settings,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each pair maps a stored mode value to a label key. An aiMode that is not in the list is
        // shown as mode_off.
        val cur = modes.firstOrNull { it.first == st.aiMode }?.second ?: "mode_off"
        // A click wraps to the next pair: with 3 modes, index 2 goes to 0, and an unknown mode
        // (index -1) goes to 0. An empty list makes mod throw.
        KItem(screen, "mode", vm.t("ai_mode") + ": " + vm.t(cur), 
            onClick = {
                val idx = modes.indexOfFirst { it.first == st.aiMode }
                st.aiMode = modes[(idx + 1).mod(modes.size)].first
                tick.intValue = tick.intValue + 1
            })
    }
}
