/*
 * Renders vm.aiText as a single lazy-list row: 14sp text in color C.text with 6dp padding on every
 * side.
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
internal fun LazyItemScope.AssistantAiText(vm: AppViewModel) {
    Text(vm.aiText, color = C.text, fontSize = 14.sp, modifier = Modifier.padding(6.dp))
}
