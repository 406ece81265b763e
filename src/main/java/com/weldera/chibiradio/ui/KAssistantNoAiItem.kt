/*
 * Row whose click runs vm.aiSearch on the current query with a true second argument, unlike the
 * find row.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AssistantNoAiItem(s: KScreen, vm: AppViewModel, q: MutableState<String>) {
    KItem(s, "noai", vm.t("ai_no_ai")) { vm.aiSearch(q.value, true) }
}
