/*
 * Settings row showing the autoplay flag as on or off; a tap inverts st.autoplayLast.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

/** Autoplay toggle: tap to flip. */
@Composable
fun AutoplayItem(screen: KScreen, vm: AppViewModel, st: Settings, tick: MutableIntState) {
    // Bumping tick after the write makes composables that read it recompose.
    KItem(screen, "autoplay", vm.t("autoplay") + ": " + onOff(vm, st.autoplayLast),
        onClick = { st.autoplayLast = !st.autoplayLast; tick.intValue++ })
}
