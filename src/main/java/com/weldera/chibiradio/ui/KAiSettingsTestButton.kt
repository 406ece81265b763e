/*
 * Renders a connection-test row that shows the latest result held in test as its secondary text.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class KAiSettingsTestButton(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val test: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // An empty test hides that text. A tap first shows the thinking message, then the callback
        // from vm.testConnection replaces it with the reported string.
        KItem(screen, "test", vm.t("test_conn"), test.value.takeIf { it.isNotEmpty() }, onClick = {
            test.value = vm.t("ai_thinking"); vm.testConnection { test.value = it }
        })
    }
}
