package com.weldera.chibiradio.llm

/** Performance figures of the last generation. */
data class EngineStats(val loadMs: Long = 0, val promptTps: Double = 0.0, val genTps: Double = 0.0, val genTokens: Int = 0)
