package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.AppUpdate

import java.io.File

/** Clears `dir`, then downloads the update to `file`, reporting progress. */
internal fun AppViewModel.downloadUpdate(dir: File, update: AppUpdate, file: File): Result<String> {
    dir.listFiles()?.forEach { it.delete() }
    return runCatching {
        // Progress is a percent, e.g. 30 of 120 MiB gives 25; unknown totals skip it.
        serverFetch.toFile(update.url, file, 400L * 1024 * 1024) { got, total ->
            if (total > 0) updProgress = (got * 100 / total).toInt()
        }
    }
}
