package com.weldera.chibiradio.data

/** Visibility of the [RiskChek] banner. */
class RiskChekBanner(private val prefs: RiskChekPrefs) {
    /**
     * Calls shouldShow with its default arguments only.
     */
    fun visible(): Boolean = RiskChek.shouldShow()
}
