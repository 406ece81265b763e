package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AiLogClearItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // onClick only calls vm.clearAiLog(); no tick counter is bumped here.
        KItem(screen, "clear", vm.t("ai_log_clear"), onClick = { vm.clearAiLog() })
    }
}
