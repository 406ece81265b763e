/*
 * Fetches the version feed as UTF-8 text; failures become a failed Result.
 */
package com.weldera.chibiradio.ui

import kotlin.text.Charsets

internal fun AppViewModel.fetchVersionJson(): Result<String> = runCatching {
    String(serverFetch.bytes("https://downloads.example/dl/apps/radio/version.json", 256 * 1024), Charsets.UTF_8)
}
