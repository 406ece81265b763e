/*
 * Find row: clicking calls vm.aiSearch with q's current value, the same call the query field makes
 * on submit.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AssistantFindItem(s: KScreen, vm: AppViewModel, q: MutableState<String>) {
    KItem(s, "find", "🔍 ${vm.t("ai_find")}") { vm.aiSearch(q.value) }
}
