/*
 * Renders one station-and-reasons pair from items as a StationRow. Tapping the row plays the
 * station through the view model, and the star action is a FavoriteStationAction for the same
 * station.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Station

internal class AssistantPairContent(
    private val items: List<Pair<Station, List<*>>>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here. The row's starred state comes from vm.isFavorite
        // keyed on the station's uuid, and logo visibility follows vm.settings.showLogos.
        val (s, reasons) = items[index]
        // selected is fixed to false, so these rows never show a playing state.
        StationRow(
            st = s,
            lang = vm.lang,
            starred = vm.isFavorite(s.uuid),
            selected = false,
            showLogo = vm.settings.showLogos,
            onClick = { vm.play(s) },
            onStar = FavoriteStationAction(vm, s),
        )
    }
}
