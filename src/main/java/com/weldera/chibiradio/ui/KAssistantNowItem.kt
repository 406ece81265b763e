/*
 * Row whose click calls vm.aiWhatPlays; it takes no query, so typed text plays no part.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AssistantNowItem(s: KScreen, vm: AppViewModel) {
    KItem(s, "now", vm.t("ai_now_btn")) { vm.aiWhatPlays() }
}
