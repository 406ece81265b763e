package com.weldera.chibiradio.ui

class KMenuTypeLambda(private val items: List<KScreen>) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? {
    // The value is discarded; every index returns null, and an out-of-range index throws.
    items[p1]
    return null
  }
}
