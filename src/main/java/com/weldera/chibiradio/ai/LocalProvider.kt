package com.weldera.chibiradio.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Run the little model on the phone. No network, no cost.
 *
 * The caller hands in the `run` hook so the native
 * model runtime lives in the app.
 *
 * Only the wish turns into JSON here.
 *
 * Tuning knobs:
 * [TIMEOUT_MS] the hard ceiling for one model call.
 *
 * Args:
 *   run: Hook that runs the model with the chat turns,
 *     the token limit, the grammar and a time budget.
 */
class LocalProvider(
    private val timeoutMs: Long = TIMEOUT_MS,
    private val run: suspend (
        List<Pair<String, String>>, Int, String, Long,
    ) -> String,
) : Provider {
    companion object {
        // Hard ceiling for one model call.
        const val TIMEOUT_MS = 20_000L
        const val MAX_PREDICT = 96
        const val LABEL = "phone"
    }

    override val isCloud = false

    override val label = LABEL

    override fun listModels(): List<String> = emptyList()

    /**
     * Run one prompt and return JSON text.
     *
     * Args:
     *   messages: Chat turns, the last user turn is the
     *     listener line.
     *   wantJson: Must be True.
     *
     * Returns:
     *   JSON content text.
     *
     * Raises:
     *   AIError: Off time, broke, or gave bad JSON. A
     *     thinking block is stripped by the parser.
     */
    override fun chat(
        messages: List<Pair<String, String>>,
        wantJson: Boolean,
    ): String {
        // Only JSON wishes are served here.
        if (!wantJson) {
            throw AIError("device_search_only")
        }
        val pair = messages.lastOrNull { it.first == "user" }
        // With no user turn the model still runs, on an empty request.
        val listener = pair?.second ?: ""
        val send = listOf(
            "system" to LocalWish.PROMPT,
            "user" to listener.take(300),
        )
        val raw = runBlocking {
            // The model runs in its own scope so a failure there
            // does not tear down this blocking call.
            val inner = CoroutineScope(SupervisorJob() + Dispatchers.Default).async {
                // The hook gets a slightly smaller budget than the outer timeout.
                run(send, MAX_PREDICT, LocalWish.GRAMMAR, timeoutMs - 500)
            }
            // TimeoutCancellationException is itself an Exception, so its catch has to stay above
            // the generic one or timeouts would report device_fail.
            try {
                withTimeout(timeoutMs) {
                    inner.await()
                }
            } catch (e: TimeoutCancellationException) {
                // The job lives in its own scope, so the timeout only stops the await; without
                // this cancel the model keeps running after the call has failed.
                inner.cancel()
                throw AIError("device_timeout")
            } catch (e: AIError) {
                // An AIError from the hook keeps its own code.
                throw e
            } catch (e: Exception) {
                // Only a message of exactly no_model is kept; any other message is dropped and
                // just the exception class name goes along.
                val code =
                    if (e.message == "no_model") "no_model" else "device_fail"
                throw AIError(code, e::class.java.simpleName)
            }
        }
        if (raw.isBlank()) {
            throw AIError("bad_answer", "empty")
        }
        // Normalize the reply to the wish shape.
        return LocalWish.parse(raw).toString()
    }
}
