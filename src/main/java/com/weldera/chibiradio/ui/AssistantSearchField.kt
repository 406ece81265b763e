/*
 * Draws a 10 dp gap, then a search field tied to the query state. Typing writes each new value
 * into the state, and submitting runs vm.aiSearch with its current text. The voice callback is
 * passed straight through.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AssistantSearchField(
    private val vm: AppViewModel,
    private val query: MutableState<String>,
    private val voice: () -> Unit
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(10.dp))
        SearchField(
            query.value,
            vm.t("ai_ph"),
            { query.value = it },
            voice
        ) { vm.aiSearch(query.value) }
    }
}
