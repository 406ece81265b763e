package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class AiModelItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings, private val tick: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        // Unlike the address fields, no uri flag is passed; the model name is trimmed
        // before saving.
        KField(screen, "model", vm.t("model"), st.aiLocalModel) { st.aiLocalModel = it.trim(); tick.intValue++ }
    }
}
