/*
 * Hands the station list to the cache's save and returns its result.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

internal suspend fun AppViewModel.saveStations(list: List<Station>) =
    cache.save(list)
