/*
 * Displays the view model's aiNoAiNote text in a Note, inset 16 dp on both sides, as lazy list
 * item content.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AssistantNoAiNote(private val vm: AppViewModel) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Note(vm.aiNoAiNote, Modifier.padding(horizontal = 16.dp))
    }
}
