package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

/** Tap handler that plays [station] from the [found] list. */
internal class PlayFromAction(
    private val vm: AppViewModel,
    private val station: Station,
    private val found: List<Station>,
) : () -> Unit {
    override fun invoke() {
        // Passes found along with station, so playFrom receives the list it was tapped in.
        vm.playFrom(station, found)
    }
}
