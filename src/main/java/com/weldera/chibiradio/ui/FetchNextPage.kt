package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.SearchQuery
import com.weldera.chibiradio.data.Station

/** Fetches the next page of a catalog search. */
internal suspend fun AppViewModel.fetchNextPage(query: SearchQuery): Result<List<Station>> =
  runCatching { client.search(query) }
