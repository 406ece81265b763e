/*
 * Gives each menu index a null content type; an index outside items throws.
 */
package com.weldera.chibiradio.ui

class KMenuIndexedItemContentType(private val items: List<KScreen>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
