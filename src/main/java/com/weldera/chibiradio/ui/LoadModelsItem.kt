/*
 * A row that asks the view model to load models from the stored local and extra addresses.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Settings

class LoadModelsItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings) {
    @Composable
    fun LazyItemScope.Content() {
        // The status text is the subtitle only when it is non-empty; otherwise null is passed.
        KItem(screen, "load", vm.t("load_models"), vm.modelsStatus.takeIf { it.isNotEmpty() }) { vm.loadModels(st.aiLocalUrl, st.aiExtraUrl) }
    }
}
