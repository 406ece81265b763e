/*
 * A player entry that adds the shown station to favorites or removes it.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.weldera.chibiradio.data.Station

@Composable
fun LazyItemScope.KPlayerFavItem(screen: KScreen, vm: AppViewModel, st: Station) {
  // The label follows isFavorite on each recomposition, while the click handler is kept until vm
  // or st changes.
  KItem(
    screen = screen,
    id = "fav",
    title = if (vm.isFavorite(st.uuid)) "★ ${vm.t("fav_remove")}" else "☆ ${vm.t("fav_add")}",
    onClick = remember(vm, st) { { vm.toggleFavorite(st) } },
  )
}
