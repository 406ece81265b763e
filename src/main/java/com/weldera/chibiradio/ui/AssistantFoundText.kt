/*
 * Shows a muted, semibold caption for an assistant search result, using the view model's flag and
 * query.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

internal class AssistantFoundText(private val vm: AppViewModel) {
    @Composable operator fun invoke(item: LazyItemScope) {
        Text(
            text = vm.t(if (vm.aiUsedAi) "ai_found" else "ai_found_noai", "q" to vm.aiQuery),
            modifier = Modifier.padding(start = 16.dp, top = 10.dp),
            color = C.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
