/*
 * Callback that calls playFrom with the chosen station and the list it was picked from.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

private class PlayStationAction(private val vm: AppViewModel, private val st: Station, private val items: List<Station>) : () -> Unit {
    override fun invoke() = vm.playFrom(st, items)
}
