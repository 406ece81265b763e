package com.weldera.chibiradio.ui

// itemsIndexed key adapter: passes the index and the item at that index to key.
private class AiLogIndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // throws if i is outside items; returned keys must be unique across rows.
        val item = items[i]
        return key(i, item)
    }
}
