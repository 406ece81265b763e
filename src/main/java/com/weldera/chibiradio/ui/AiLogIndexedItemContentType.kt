/*
 * Gives each index a null content type after reading that index's item.
 */
package com.weldera.chibiradio.ui

private class AiLogIndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    @Suppress("UNUSED_VARIABLE")
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return null
    }
}
