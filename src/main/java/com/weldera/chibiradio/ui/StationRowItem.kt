package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Station

// Item content for the station list: one row per station.
internal class StationRowItem(
    private val items: List<Station>,
    private val lang: String,
    private val vm: AppViewModel,
    private val allItems: List<Station>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Favorite and playing status both match the station by uuid, not by object identity.
        val isFav = vm.isFavorite(s.uuid)
        // Only counts as playing while the player is not idle.
        val isPlaying = vm.current?.uuid == s.uuid && vm.playState != PlayState.IDLE
        val showLogos = vm.settings.showLogos
        // Play is handed allItems, not the displayed items, so the player receives that full list.
        StationRow(
            st = s,
            lang = lang,
            starred = isFav,
            selected = isPlaying,
            showLogo = showLogos,
            onClick = { vm.playFrom(s, allItems) },
            onStar = { vm.toggleFavorite(s) }
        )
    }
}
