package com.weldera.chibiradio.ui

/** Maps a list index to the key of the item at that index. */
private class AssistantKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * List indexing throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
