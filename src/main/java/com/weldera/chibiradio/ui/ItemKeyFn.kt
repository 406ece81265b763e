/*
 * Adapts a per-item key function to the index-based key lambda lazy lists expect.
 */
package com.weldera.chibiradio.ui

class ItemKeyFn<T, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
