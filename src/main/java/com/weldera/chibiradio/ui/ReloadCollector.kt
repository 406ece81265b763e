package com.weldera.chibiradio.ui

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the recordings list whenever the flow emits. */
internal class ReloadCollector(private val m: AppViewModel) : FlowCollector<Int> {
  /**
   * The emitted value is ignored; every emission triggers a full reload.
   */
  override suspend fun emit(value: Int) { m.reloadRecordings() }
}
