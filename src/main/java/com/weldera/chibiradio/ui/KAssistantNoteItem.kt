/*
 * Shows vm.aiNoAiNote as one lazy-list row, styled like the AI text row (14sp, 6dp padding) but
 * colored C.warn instead of C.text.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AiNote(vm: AppViewModel) {
    Text(vm.aiNoAiNote, color = C.warn, fontSize = 14.sp, modifier = Modifier.padding(6.dp))
}
