/*
 * A no-argument callback that toggles the given station's favorite state through the view model.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

internal class FavoriteStationAction(private val vm: AppViewModel, private val st: Station) : () -> Unit {
    override fun invoke() = vm.toggleFavorite(st)
}
