/*
 * Immutable value holding one recording's station, progress, state and scheduling flag.
 */
package com.weldera.chibiradio.rec

data class RecInfo(
    val key: String,
    val station: String,
    val elapsedMs: Long,
    val bytes: Long,
    val state: Recorder.State,
    val scheduled: Boolean,
)
