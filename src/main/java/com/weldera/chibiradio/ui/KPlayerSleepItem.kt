/*
 * A player entry that steps the sleep setting through cycleSleep.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.KPlayerSleepItem(screen: KScreen, vm: AppViewModel) {
  // The title stays the same whatever the sleep setting, and (0) is fixed text.
  KItem(
    screen = screen,
    id = "sleep",
    title = "${vm.t("sleep")}  (0)",
    onClick = remember(vm) { { vm.cycleSleep() } },
  )
}
