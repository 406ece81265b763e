/*
 * Draws a static muted caption from vm.t("my_direct") inside a list item. It takes no input and
 * does not use the scope argument.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DirectLabelItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(vm.t("my_direct"), modifier = Modifier.padding(6.dp), color = C.muted, fontSize = 14.sp)
    }
}
