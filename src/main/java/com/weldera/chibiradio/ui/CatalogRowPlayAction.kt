package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

/**
 * Click handler for [CatalogRow]: plays the station with the current catalog results as the queue.
 */
internal class CatalogRowPlayAction(
    private val vm: AppViewModel,
    private val st: Station,
) : () -> Unit {
    /**
     * The queue is vm.catResults as read at click time, not at construction.
     */
    override fun invoke() {
        vm.playFrom(st, vm.catResults)
    }
}
