/*
 * Maps a list index to its item's content type; a null result means untyped.
 */
package com.weldera.chibiradio.ui

class ItemTypeFn<T, K>(
    private val contentType: (T) -> K?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
