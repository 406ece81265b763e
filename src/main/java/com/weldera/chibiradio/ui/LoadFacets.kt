package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Facet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Countries, Languages, Tags — fetched together, cached for offline. */
internal suspend fun AppViewModel.loadFacets(scope: CoroutineScope) {
    // Cached list first; else a fresh non-empty fetch (saved); else any stale copy, marking facets offline.
    fun load(key: String, fetch: () -> List<Facet>?): List<Facet> {
        var list = facetCache.load(key)
        if (list == null) {
            // A throwing fetch and an empty result both become null, so neither overwrites the
            // cache.
            val fetched = runCatching { fetch() }.getOrNull().takeIf { !it.isNullOrEmpty() }
            if (fetched != null) {
                facetCache.save(key, fetched)
                list = fetched
            } else {
                list = facetCache.loadAny(key)
                facetsOffline = true
            }
        }
        return list
    }
    val countries = load("countries") { client.countries() }.sortedBy { it.name.lowercase() }
    val languages = load("languages") { client.languages() }.sortedByDescending { it.count }
    val tags = load("tags") { client.tags() }
    // Assigned on the main thread only after all three loads finish, so the three lists change
    // together.
    withContext(Dispatchers.Main) { this@loadFacets.countries = countries; this@loadFacets.languages = languages; this@loadFacets.tags = tags }
}
