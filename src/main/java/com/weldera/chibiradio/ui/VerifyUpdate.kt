/*
 * Verifies a downloaded update file against its AppUpdate through SelfUpdate, yielding an
 * UpdState.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.AppUpdate
import com.weldera.chibiradio.data.UpdState
import com.weldera.chibiradio.update.SelfUpdate

import java.io.File

internal fun AppViewModel.verifyUpdate(file: File, update: AppUpdate): UpdState =
    SelfUpdate.verify(ctx, file, update)
