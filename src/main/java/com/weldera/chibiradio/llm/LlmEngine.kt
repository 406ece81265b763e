package com.weldera.chibiradio.llm

/**
 * Stateful local-LLM runtime: [load] a model file once, then [chat] repeatedly.
 */
interface LlmEngine {
    val available: Boolean
    /**
     * LocalLlm.chat calls load before every chat and turns a false result into a "load_failed"
     * error, so a repeat load of the same path has to succeed.
     */
    val loadedPath: String?
    /** Load the model at [path]. `false` when the file can't be loaded. */
    suspend fun load(path: String, threads: Int, contextTokens: Int = 1024): Boolean

    /** Run a chat over [messages] (role→content) and return the assistant text.
     * When [grammar] is non-blank it constrains the output. [deadlineMs] is 0 for none.
     * [onToken] is fired per streamed piece (default no-op). */
    suspend fun chat(
        messages: List<Pair<String, String>>,
        maxTokens: Int,
        temperature: Float,
        grammar: String = "",
        deadlineMs: Long = 0L,
        onToken: (String) -> Unit = {},
    ): String

    /** Metrics of the last [chat]. */
    fun stats(): EngineStats

    /** Drop the loaded model + context. */
    fun unload()
}

/** `<think>` strip: removes closed blocks, then a trailing unclosed open tag and
 * everything after it. No-op on a complete answer. */
fun cleanThinking(text: String): String = text
    .replace(Regex("(?s)<think>.*?</think>"), "")
    .replace(Regex("(?s)<think>.*$"), "")
    .trim()
