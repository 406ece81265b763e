package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.AiLogEntry

/**
 * Key function for the AI log list: maps an index to the key of the entry at that index.
 */
internal class AiLogItemKey(
    private val key: (AiLogEntry) -> Any,
    private val items: List<AiLogEntry>,
) : (Int) -> Any {
    /**
     * Index must be within items, and keys must be unique across the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
