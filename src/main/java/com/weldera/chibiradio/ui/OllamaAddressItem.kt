/*
 * Edits the stored local AI address, labelled as the Ollama address, through a uri KField;
 * surrounding whitespace is trimmed before saving, and then tick is incremented.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class OllamaAddressItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings, private val tick: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        KField(screen, "url", vm.t("ollama_addr"), st.aiLocalUrl, uri = true) { st.aiLocalUrl = it.trim(); tick.intValue++ }
    }
}
