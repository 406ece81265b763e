/*
 * Renders one saved station as a list entry keyed by its uuid; selecting it starts playback from
 * the custom list and opens the player.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Station

class KFavoritesStationItem(
    private val screen: KScreen,
    private val station: Station,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        KItem(
            screen = screen,
            id = station.uuid,
            title = station.name,
            subtitle = vm.t("my_edit_hint"),
            onClick = {
                vm.playFrom(station, vm.custom)
                vm.keypad.go(KScreen.PLAYER)
            },
        )
    }
}
