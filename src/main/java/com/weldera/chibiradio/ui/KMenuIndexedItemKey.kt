package com.weldera.chibiradio.ui

class KMenuIndexedItemKey(
  private val key: (Int, KScreen) -> Any,
  private val items: List<KScreen>,
) : (Int) -> Any {
  /**
   * Looks up items by index, so an index outside items throws.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
