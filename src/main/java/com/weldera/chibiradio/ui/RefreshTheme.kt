/*
 * Refreshes themes via serverFetch; any thrown exception yields "error" instead.
 */
package com.weldera.chibiradio.ui

internal fun AppViewModel.refreshTheme(): String = runCatching {
    themeCache.refresh(serverFetch)
}.getOrDefault("error")
