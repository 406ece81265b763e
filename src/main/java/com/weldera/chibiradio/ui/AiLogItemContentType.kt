package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.AiLogEntry

/**
 * ContentType function for the AI log list: maps an index to the content type of the entry at that index.
 */
internal class AiLogItemContentType(
    private val contentType: (AiLogEntry) -> Any?,
    private val items: List<AiLogEntry>,
) : (Int) -> Any? {
    /**
     * Index must be within items, which must be the list the lazy list shows.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
