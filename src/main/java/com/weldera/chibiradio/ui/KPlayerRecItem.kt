/*
 * A player entry that starts or stops recording through the view model.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.KPlayerRecItem(screen: KScreen, recOn: Boolean, vm: AppViewModel) {
  // When recOn is true the stop label shows; only the record label carries the ● mark.
  KItem(
    screen = screen,
    id = "rec",
    title = if (recOn) vm.t("stop_rec") else "● ${vm.t("record")}",
    onClick = remember(vm) { { vm.toggleRecording() } },
  )
}
