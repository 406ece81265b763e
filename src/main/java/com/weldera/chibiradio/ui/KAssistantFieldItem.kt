package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Query field: submitting runs the AI search, typing updates the query.
@Composable
internal fun LazyItemScope.AssistantQueryField(s: KScreen, vm: AppViewModel, q: MutableState<String>) {
    // onDone reads q.value when fired, so it searches the latest typed text, not a captured copy.
    KField(s, "q", vm.t("ai_ph"), q.value, true, onDone = { vm.aiSearch(q.value) }) { q.value = it }
}
