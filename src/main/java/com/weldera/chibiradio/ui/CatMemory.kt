package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.SearchQuery
import com.weldera.chibiradio.data.Station

//  Remembers catalog search results per query, in access order (LRU),
//  keeping at most 40 entries.
internal class CatMemory : LinkedHashMap<SearchQuery, List<Station>>(32, 0.75f, true) {
  /**
   * Checked after each insert; at 41 entries the least recently accessed entry is dropped.
   */
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<SearchQuery, List<Station>>?) = size > 40
}
