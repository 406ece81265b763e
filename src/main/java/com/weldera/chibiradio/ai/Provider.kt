package com.weldera.chibiradio.ai

/**
 * One place that speaks to a model: messages in, text out. The provider
 * works out how to ask its backend.
 */
interface Provider {
    /** Chat completion.
     *  @param wantJson ask the backend to emit valid JSON. false = plain text. */
    fun chat(messages: List<Pair<String, String>>, wantJson: Boolean = false): String

    /** Model names the backend offers. */
    fun listModels(): List<String>

    /** Human-readable name of the backend. */
    val label: String get() = if (isCloud) "cloud" else "server"

    /** Whether the backend is a cloud service. */
    val isCloud: Boolean
}
