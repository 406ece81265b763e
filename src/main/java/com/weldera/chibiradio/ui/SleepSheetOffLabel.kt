package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Label of the button that turns the sleep timer off. */
internal class SleepSheetOffLabel(private val vm: AppViewModel) {
    @Composable
    operator fun RowScope.invoke() = Text(
        vm.t("sleep_off"),
        color = C.red,
        fontWeight = FontWeight.SemiBold
    )
}
