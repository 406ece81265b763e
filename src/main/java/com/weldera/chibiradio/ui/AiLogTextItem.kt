/*
 * Renders a settings row that shows the AI log text option with its on or off label.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class AiLogTextItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings, private val tick: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        // A tap inverts st.aiLogText and then increments the shared tick state.
        KItem(screen, "logtext", vm.t("ai_log_text") + ": " + onOff(vm, st.aiLogText)) { st.aiLogText = !st.aiLogText; tick.intValue++ }
    }
}
