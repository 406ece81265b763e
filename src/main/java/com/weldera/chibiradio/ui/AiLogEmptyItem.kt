/*
 * Shows the localized ai_log_empty text as a single muted, padded lazy list item.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AiLogEmptyItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Styling matches AiLogNoteItem: 6 dp padding, C.muted color and a 14 sp font.
        Text(
            vm.t("ai_log_empty"),
            modifier = Modifier.padding(6.dp),
            color = C.muted, fontSize = 14.sp
        )
    }
}
