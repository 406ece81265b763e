/*
 * Adapts a per-item contentType function into an index-based lookup over items.
 */
package com.weldera.chibiradio.ui

internal class StationsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
