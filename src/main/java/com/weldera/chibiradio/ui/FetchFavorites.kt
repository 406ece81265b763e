/*
 * Looks up stations by id; any failure returns null instead of throwing.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

internal suspend fun AppViewModel.fetchFavorites(ids: List<String>): List<Station>? =
    runCatching { client.byUuids(ids) }.getOrNull()
