/*
 * Requests focus after a 150 ms suspension, discarding any failure.
 */
package com.weldera.chibiradio.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(requester: FocusRequester) {
    delay(150)
    // runCatching drops any exception thrown by requestFocus.
    runCatching { requester.requestFocus() }
}
