package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.ExtraStations
import com.weldera.chibiradio.data.SearchQuery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

//  Catalog search: waits first when debouncing, searches on the IO dispatcher,
//  merges the extra stations into the results and updates the search state.
internal suspend fun AppViewModel.runCatSearch(debounce: Boolean, q: SearchQuery) {
  // If the coroutine is cancelled during this delay, no search runs.
  if (debounce) delay(600)
  // Any failure becomes null below and is shown as offline.
  val got = withContext(Dispatchers.IO) { runCatching { client.search(q) } }
  val list = got.getOrNull()?.let { ExtraStations.mergeSearch(it, q) }
  if (list == null) {
    catState = Search.OFFLINE                  // the catalog could not be reached
    catMore = false
    return
  }
  // Every successful result is remembered for this query.
  catMemory[q] = list
  catResults = list
  // A full page may mean more exist: limit 50 with 50 results sets catMore.
  catMore = list.size >= q.limit
  catState = if (list.isEmpty()) Search.EMPTY else Search.OK
}
