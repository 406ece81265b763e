package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class KAiSettingsKeyField(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val tick: MutableIntState
) {
    /**
     * The stored key is never put back into the field; the shown value only tells whether one
     * exists.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Blank input leaves the stored key untouched.
        KField(
            screen, "key", vm.t("key"), "",
            displayValue = if (vm.secrets.has()) "••••••••" else "—"
        ) { v ->
            if (v.isNotBlank()) { vm.secrets.set(v); tick.intValue += 1 }
        }
    }
}
