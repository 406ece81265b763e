/*
 * Settings row showing the HTTPS-only flag as on or off; a tap inverts st.httpsOnly.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

/** HTTPS-only toggle: tap to flip. */
@Composable
fun HttpsItem(screen: KScreen, vm: AppViewModel, st: Settings, tick: MutableIntState) {
    // The flip writes Settings directly, and the tick increment is what signals Compose that
    // something changed.
    KItem(screen, "https", vm.t("https_only") + ": " + onOff(vm, st.httpsOnly),
        onClick = { st.httpsOnly = !st.httpsOnly; tick.intValue++ })
}
