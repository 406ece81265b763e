package com.weldera.chibiradio.ui

/** Run an assistant job; any error is shown as the assistant text. Afterwards,
 * whatever happened, clears the busy flag and bumps the log tick. */
internal suspend fun AppViewModel.runAi(block: suspend () -> Unit) {
  try { block() } catch (e: Throwable) {
    aiText = errorText(e)
  } finally {
    // Runs after success and failure alike, so the busy flag never stays set.
    aiBusy = false
    logTick++
  }
}
