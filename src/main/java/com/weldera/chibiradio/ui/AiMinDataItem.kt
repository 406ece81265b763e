/*
 * Shows the translated ai_min_data string as a plain muted 14sp line; unlike the KItem rows, it
 * takes no screen and handles no click.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AiMinDataItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(vm.t("ai_min_data"), Modifier.padding(6.dp), color = C.muted, fontSize = 14.sp)
    }
}
