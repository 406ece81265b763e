package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.AIError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** List provider models off the main thread; a "limit" gate does not block the listing. */
internal class ListModelsResult(private val model: AppViewModel) {
    suspend fun run(): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            // Only a gate message other than "limit" aborts with AIError; null or "limit" goes on
            // to list.
            model.gate()?.takeIf { it != "limit" }?.let { throw AIError(it) }
            model.rawProvider().listModels()
        }
    }
}
