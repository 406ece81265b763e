/*
 * Lays out sleep-timer chips, one per SleepTimer preset plus a custom chip that sets custom to
 * true instead of starting a timer.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.player.SleepTimer

internal class SleepSheetPresets(private val vm: AppViewModel, private val onClose: () -> Unit, private val custom: MutableState<Boolean>) {
    @Composable
    operator fun FlowRowScope.invoke() {
        SleepTimer.PRESETS.forEach { m ->
            Chip(vm.t("min", "n" to m), false) {
                // Starts the timer with preset m, then closes the sheet.
                vm.startSleep(m); onClose()
            }
        }
        Chip(vm.t("custom"), false) { custom.value = true }
    }
}
