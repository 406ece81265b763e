package com.weldera.chibiradio.ui

import com.weldera.chibiradio.BuildConfig
import com.weldera.chibiradio.data.FetchException
import com.weldera.chibiradio.data.UpdState
import com.weldera.chibiradio.data.UpdateCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Check the update feed. A quiet check stays silent unless a newer build is found;
 *  an explicit check always reports what it found. */
internal suspend fun AppViewModel.checkUpdates(quiet: Boolean) {
    val res = withContext(Dispatchers.IO) { fetchVersionJson() }
    // Failures other than FetchException leave e null and report CHECK_ERROR.
    val e = res.exceptionOrNull() as? FetchException
    if (res.isFailure) {
        if (!quiet) updState = when (e?.kind) {
            "offline", "network" -> UpdState.OFFLINE
            else -> UpdState.CHECK_ERROR
        }
        return
    }
    // The check time is stamped only after a successful fetch.
    settings.updateCheckedAt = System.currentTimeMillis()
    val json = res.getOrThrow()
    withContext(Dispatchers.IO) { writeUpdateCache(json) }
    val check = UpdateCheck.parse(json, BuildConfig.VERSION_CODE)
    update = check
    updState = when {
        check != null -> UpdState.AVAILABLE
        // A quiet check with nothing newer returns to IDLE, not LATEST.
        quiet -> UpdState.IDLE
        else -> UpdState.LATEST
    }
    if (quiet && check != null) message = t("upd_available", "v" to check.versionName)
}
