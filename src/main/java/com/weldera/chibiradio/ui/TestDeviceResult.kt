package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.AIError
import com.weldera.chibiradio.ai.Assistant

/** Ask the AI to turn a sample phrase into a wish; any gate message fails the test. */
private class TestDeviceResult(private val model: AppViewModel) {
    suspend fun run(): Result<Assistant.Wish> = runCatching {
        // Unlike the model listing, any gate message, "limit" included, fails the test.
        model.gate()?.let { throw AIError(it) }
        Assistant.wishFromAi(model.provider("test"), "calm jazz from France")
    }
}
