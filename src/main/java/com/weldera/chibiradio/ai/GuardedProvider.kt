package com.weldera.chibiradio.ai

/**
 * Wraps a provider: every chat call consults the gate first and throws an
 * AIError with the gate's reason when it returns one, then logs
 * (provider, purpose, sizes, outcome) metadata, and only when keepText is on,
 * a 300-char sample of the last user prompt.
 */
class GuardedProvider(
    private val inner: Provider,
    private val log: AiLog,
    private val gate: () -> String?,
    private val keepText: () -> Boolean = { false },
    var purpose: String = "search",   // subsystem label
) : Provider {
    override val isCloud get() = inner.isCloud
    override val label get() = inner.label

    override fun listModels() = inner.listModels()

    override fun chat(messages: List<Pair<String, String>>, wantJson: Boolean): String {
        // A refusal from the gate throws before any log entry is written.
        gate()?.let { throw AIError(it) }
        // Counts only the characters of message contents; roles are not included.
        val sent = messages.sumOf { it.second.length }
        val sample = if (keepText()) (messages.lastOrNull { it.first == "user" }?.second?.take(300) ?: "") else ""
        return try {
            val r = inner.chat(messages, wantJson)
            log.add(AiLogEntry(log.now(), label, isCloud, purpose, sent, r.length, true, "", sample))
            r
        } catch (e: AIError) {
            log.add(AiLogEntry(log.now(), label, isCloud, purpose, sent, 0, false, e.kind, sample))
            throw e
        }
    }
}
