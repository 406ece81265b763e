package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station

/**
 * ContentType function for the catalog list: maps an index to the content type of the station at that index.
 */
internal class CatalogScreenContentType(
    private val contentType: (Station) -> Any?,
    private val items: List<Station>,
) : (Int) -> Any? {
    /**
     * Index must be valid for the same list the lazy list shows.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
