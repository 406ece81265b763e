/*
 * Draws a muted, padded text label with the translated "my_direct" string and no click handling.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small non-interactive section label for My Direct. */
@Composable
fun MyDirectLabel(vm: AppViewModel) {
    // Only vm is needed here, with no screen key or tick, since nothing in this label changes
    // state.
    Text(vm.t("my_direct"), modifier = Modifier.padding(6.dp),
        color = C.muted, fontSize = 14.sp)
}
