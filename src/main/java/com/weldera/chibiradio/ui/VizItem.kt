/*
 * Settings row showing the visualizer as on or off; a tap asks vm to invert it.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Audio visualizer: tap toggles it. */
@Composable
fun VizItem(screen: KScreen, vm: AppViewModel, tick: MutableIntState) {
    // Unlike the Settings-backed toggles, the new value goes through vm.setVisualizer rather than
    // a direct field write.
    KItem(screen, "viz", vm.t("set_visualizer") + ": " + onOff(vm, vm.vizOn),
        onClick = { vm.setVisualizer(!vm.vizOn); tick.intValue++ })
}
