package com.weldera.chibiradio.ui

import com.weldera.chibiradio.rec.RecordingHub

import kotlinx.coroutines.flow.FlowCollector

/** When a recording finishes, shows a "saved" message with its file name
 *  and clears the finished state. */
internal class RecordingSavedCollector(private val m: AppViewModel) : FlowCollector<String?> {
  override suspend fun emit(value: String?) {
    value?.let {
      m.message = m.t("rec_saved", "f" to it)
      // Clearing emits null, which the null check above ignores.
      RecordingHub.finished.value = null
    }
  }
}
