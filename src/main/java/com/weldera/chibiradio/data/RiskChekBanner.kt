package com.weldera.chibiradio.data

/** Visibility of the [RiskChek] banner. */
class RiskChekBanner(private val prefs: RiskChekPrefs) {
    /**
     * Calls shouldShow with the user's setting and hide time.
     */
    fun visible(): Boolean =
        RiskChek.shouldShow(prefs.showRiskChek, prefs.riskChekHiddenUntil, System.currentTimeMillis())
}
