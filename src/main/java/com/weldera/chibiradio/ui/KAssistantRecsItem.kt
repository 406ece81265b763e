/*
 * Row whose click calls vm.aiRecommend without reading any query, labeled by vm.t("ai_recs_btn").
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AssistantRecsItem(s: KScreen, vm: AppViewModel) {
    KItem(s, "recs", vm.t("ai_recs_btn")) { vm.aiRecommend() }
}
