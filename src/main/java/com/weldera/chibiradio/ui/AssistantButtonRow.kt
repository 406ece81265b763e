/*
 * Renders a padded row of two small buttons that both start a search on the view model with the
 * text held in the query state. The second button also passes true to aiSearch.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AssistantButtonRow(private val vm: AppViewModel, private val query: MutableState<String>) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Gap8,
            verticalAlignment = Alignment.Top
        ) {
            // The lambda reads query.value at tap time, so the search uses whatever text is
            // current then.
            SmallButton(vm.t("ai_find")) { vm.aiSearch(query.value) }
            SmallButton(vm.t("ai_no_ai")) { vm.aiSearch(query.value, true) }
        }
    }
}
