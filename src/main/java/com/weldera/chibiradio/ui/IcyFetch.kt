package com.weldera.chibiradio.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the ICY title for the poll, off the main thread; null on failure. */
private class IcyFetch(private val model: AppViewModel,
                       private val url: String) {
    suspend fun run(): String? = withContext(Dispatchers.IO) {
        // Any exception from fetch is swallowed and the caller gets null.
        runCatching { model.icyWatcher.fetch(url) }.getOrNull()
    }
}
