package com.weldera.chibiradio.rec

import java.io.OutputStream

/** Where a [Recorder] writes: opened once per recording, then finished (kept or dropped). */
interface RecordingSink {
    fun open(fileName: String, mime: String): OutputStream

    /** Name of the opened file; "" before open. */
    fun displayName(): String

    fun finish(ok: Boolean, markers: List<TrackMarker>)
}
