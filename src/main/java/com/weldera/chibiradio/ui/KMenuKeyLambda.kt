package com.weldera.chibiradio.ui

class KMenuKeyLambda(
  private val key: (Int, KScreen) -> Any,
  private val items: List<KScreen>,
) : (Int) -> Any {
  /**
   * Indexes items with p1, so an index outside items throws.
   */
  override fun invoke(p1: Int): Any = key(p1, items[p1])
}
