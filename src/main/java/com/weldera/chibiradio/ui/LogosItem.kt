/*
 * Settings row keyed "logos" but backed by st.keypadLogos; a tap inverts that flag.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

/** Station logos toggle: tap to flip. */
@Composable
fun LogosItem(screen: KScreen, vm: AppViewModel, st: Settings, tick: MutableIntState) {
    // After inverting keypadLogos, the tick increment makes readers of that state recompose.
    KItem(screen, "logos", vm.t("logos") + ": " + onOff(vm, st.keypadLogos),
        onClick = { st.keypadLogos = !st.keypadLogos; tick.intValue++ })
}
