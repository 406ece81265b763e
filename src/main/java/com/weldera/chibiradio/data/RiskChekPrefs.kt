package com.weldera.chibiradio.data

/** Settings the RiskChek banner reads/writes. */
interface RiskChekPrefs {
    /**
     * These names match the enabled and hiddenUntil parameters of shouldShow.
     */
    var showRiskChek: Boolean
    var riskChekHiddenUntil: Long
}
