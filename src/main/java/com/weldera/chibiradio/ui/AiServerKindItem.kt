/*
 * Shows and toggles the AI server kind stored in settings, writing either openai or ollama.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class AiServerKindItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings, private val tick: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        // Any stored value other than openai, unknown ones included, shows as Ollama and a tap
        // writes openai; a tap while it is openai writes ollama.
        KItem(screen, "kind", vm.t("server_kind") + ": " + if (st.aiServerKind == "openai") "OpenAI" else "Ollama") {
            st.aiServerKind = if (st.aiServerKind == "openai") "ollama" else "openai"; tick.intValue++
        }
    }
}
