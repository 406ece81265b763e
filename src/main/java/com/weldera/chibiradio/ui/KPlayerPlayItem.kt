/*
 * A player entry that toggles playback and takes the first focus.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.KPlayerPlayItem(screen: KScreen, playing: Boolean, vm: AppViewModel) {
  // The playing flag picks the pause or play wording, and the (5) suffix is fixed text in both
  // cases.
  KItem(
    screen = screen,
    id = "pp",
    title = if (playing) "⏸ ${vm.t("pause")}  (5)" else "▶ ${vm.t("play")}  (5)",
    focused = true,
    onClick = remember(vm) { { vm.togglePlay() } },
  )
}
