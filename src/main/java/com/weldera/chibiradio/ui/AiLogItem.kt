package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AiLogItem(private val screen: KScreen, private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        // Selecting this row only navigates to the AI log: the keypad's AI_LOG screen, the touch log panel.
        KItem(screen, "log", vm.t("ai_log"), vm.t("ai_log_sub")) {
            if (vm.profile == UiProfile.KEYPAD) vm.keypad.go(KScreen.AI_LOG) else vm.sub = Sub.AI_LOG
        }
    }
}
