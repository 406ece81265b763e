/*
 * Same adapter as ItemTypeFn: looks up items[index] and applies contentType to it.
 */
package com.weldera.chibiradio.ui

class ItemTypeFnAlt<T, K>(
    private val contentType: (T) -> K?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
