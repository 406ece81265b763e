/*
 * A scheduled recording of a station: its start time, its length in minutes, a status drawn from
 * the companion constants and an output file path.
 */
package com.weldera.chibiradio.rec

import com.weldera.chibiradio.data.Station

data class Job(
    val id: String,
    val station: Station,
    val startMs: Long,
    val durationMin: Int,
    val status: String = PENDING,
    val file: String = ""
) {
    /**
     * The Long literal keeps the product from overflowing Int. For example, 90 minutes gives
     * 5,400,000 ms.
     */
    val endMs get() = startMs + durationMin * 60_000L

    companion object {
        const val PENDING = "pending"
        const val RUNNING = "running"
        const val DONE = "done"
        const val FAILED = "failed"
        const val MISSED = "missed"
        const val NO_WIFI = "no_wifi"
    }
}
