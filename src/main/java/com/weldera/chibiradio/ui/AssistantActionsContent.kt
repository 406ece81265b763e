/*
 * Renders two tappable card rows as one lazy-list item. The first row calls vm.aiWhatPlays() and
 * the second calls vm.aiRecommend(). Both labels are looked up through vm.t by key.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AssistantActionsContent(
    private val vm: AppViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // The 8 dp top padding is applied to the column as a whole, not to each row, so the two
        // rows sit flush with each other.
        Column(modifier = Modifier.padding(top = 8.dp)) {
            CardRow(
                Ic.radio,
                C.blue,
                vm.t("ai_now_btn"),
                onClick = { vm.aiWhatPlays() },
            ) {}
            CardRow(
                Ic.starOff,
                C.star,
                vm.t("ai_recs_btn"),
                onClick = { vm.aiRecommend() },
            ) {}
        }
    }
}
