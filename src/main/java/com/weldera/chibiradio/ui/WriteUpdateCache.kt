/*
 * Caches the feed only when it holds a parseable update block, else deletes the cache.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.UpdateCheck

internal fun AppViewModel.writeUpdateCache(json: String): Result<Unit> = runCatching {
    if (UpdateCheck.parseBlock(json) != null) {
        updateCache.parentFile?.mkdirs()
        updateCache.writeText(json)
    } else {
        updateCache.delete()
    }
}
