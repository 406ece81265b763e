package com.weldera.chibiradio.data

/** In-app banner: rotating slides bundled as assets, linking to [URL]. */
object RiskChek {
    const val URL = "https://sponsor.example"

    /**
     * Four slides, each shown for ROTATE_MS, which is 10 seconds.
     */
    val ASSETS = (1..4).map { "ads/riskchek_bottom_$it.webp" }
    const val ROTATE_MS = 10_000L

    /** Shown while enabled, unless hidden until a time still to come. */
    fun shouldShow(enabled: Boolean = true, hiddenUntil: Long = 0L, now: Long = 0L): Boolean =
        enabled && now >= hiddenUntil
}
