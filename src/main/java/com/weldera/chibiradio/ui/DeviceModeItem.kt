/*
 * Shows one fixed, muted line that joins the translated mode_device label and the dev_na_keypad
 * text with a colon; it has no click handler and reads no settings.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DeviceModeItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(vm.t("mode_device") + ": " + vm.t("dev_na_keypad"),
            Modifier.padding(6.dp), color = C.muted, fontSize = 14.sp)
    }
}
