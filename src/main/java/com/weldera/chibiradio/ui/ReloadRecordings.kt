/*
 * Lists recording files; any failure yields an empty list rather than throwing.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.rec.Tracks

internal suspend fun AppViewModel.listRecordings(): List<Tracks.RecFile> = runCatching { Tracks.list(ctx) }.getOrElse { emptyList() }
