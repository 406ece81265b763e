/*
 * Row showing the text vm.t gives for "ai_thinking" in color C.muted; unlike the AI text and note
 * rows, it shows no result field.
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
internal fun LazyItemScope.AiThinking(vm: AppViewModel) {
    Text(vm.t("ai_thinking"), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(6.dp))
}
