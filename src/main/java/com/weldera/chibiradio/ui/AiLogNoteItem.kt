/*
 * Shows a muted note from the ai_log_note string, filled with vm.cloudToday() and the configured
 * cloudDailyLimit.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AiLogNoteItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Placeholder n gets vm.cloudToday() and m gets settings.cloudDailyLimit. Both are read
        // again on each composition, so the note follows their current values.
        Text(
            vm.t(
                "ai_log_note",
                "n" to vm.cloudToday(),
                "m" to vm.settings.cloudDailyLimit
            ),
            modifier = Modifier.padding(6.dp),
            color = C.muted, fontSize = 14.sp
        )
    }
}
