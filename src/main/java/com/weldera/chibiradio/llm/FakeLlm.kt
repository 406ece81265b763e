package com.weldera.chibiradio.llm

import kotlinx.coroutines.delay

/**
 * Scriptable stand-in for the native engine: replies are produced by
 * [reply], and loads, calls and the last grammar are recorded.
 */
class FakeLlm(
    private val reply: (List<Pair<String, String>>) -> String = { "{}" },
    private val delayMs: Long = 0,
    override val available: Boolean = true
) : LlmEngine {
    override var loadedPath: String? = null; private set
    var loads = 0; private set
    var calls = 0; private set
    var lastGrammar: String = ""; private set

    /** Always replies with [answer]. */
    constructor(answer: String, delayMs: Long = 0) : this({ answer }, delayMs)

    // Every load succeeds and is counted, even for the loaded path; threads and contextTokens are
    // ignored.
    override suspend fun load(path: String, threads: Int, contextTokens: Int): Boolean {
        loads++; loadedPath = path; return true
    }

    override suspend fun chat(messages: List<Pair<String, String>>, maxTokens: Int,
                              temperature: Float, grammar: String, deadlineMs: Long,
                              onToken: (String) -> Unit): String {
        // Counted and recorded before the delay, so a call cancelled mid-delay still shows up.
        calls++
        lastGrammar = grammar
        delay(delayMs) // simulated thinking time
        val answer = reply(messages)
        // The whole answer arrives as one token, just before the return.
        onToken(answer)
        return answer
    }

    override fun stats() = EngineStats(genTokens = 1)
    override fun unload() { loadedPath = null }
}
