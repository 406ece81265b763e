/*
 * Same adapter as ItemKeyFn: looks up items[index] and applies key to it.
 */
package com.weldera.chibiradio.ui

class ItemKeyFnAlt<T, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
