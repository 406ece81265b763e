package com.weldera.chibiradio.ui

import com.weldera.chibiradio.rec.Tracks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Split one recording into tracks off the main thread; 0 on failure. */
internal class SplitTracks(private val model: AppViewModel,
                          private val file: Tracks.RecFile) {
    suspend fun run(): Int = withContext(Dispatchers.IO) {
        // Any thrown error becomes 0, so failure looks the same as a split yielding no tracks.
        runCatching { Tracks.split(model.ctx, file) }.getOrDefault(0)
    }
}
