package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

/**
 * Key function for the catalog list: maps an index to the key of the station at that index.
 */
internal class CatalogScreenKey(
    private val key: (Station) -> Any,
    private val items: List<Station>,
) : (Int) -> Any {
    /**
     * Index must be within items, and station keys must be unique.
     */
    override fun invoke(index: Int) = key(items[index])
}
