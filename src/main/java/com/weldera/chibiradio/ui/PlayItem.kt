/*
 * Renders a play row that calls vm.playFrom with the saved station and vm.custom, then moves the
 * keypad to the player screen.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Station

internal class PlayItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val old: Station,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KItem(screen, "play", vm.t("play"), onClick = {
            vm.playFrom(old, vm.custom)
            vm.keypad.go(KScreen.PLAYER)
        })
    }
}
