package com.weldera.chibiradio.llm

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * JNI binding to the native libchibillm library.
 * This build ships no libchibillm: [loaded] and [available] stay false, [load] fails, and
 * LocalGate reports no_lib (or an earlier gate), so the device mode stays off with its reason.
 */
class NativeLlama : LlmEngine {

    private external fun nLoad(path: String?, threads: Int, contextTokens: Int): Long
    private external fun nChat(
        handle: Long,
        roles: Array<String>,
        texts: Array<String>,
        maxTokens: Int,
        temperature: Float,
        grammar: String?,
        deadlineMs: Long,
        sink: TokenSink,
    ): String

    private external fun nFree(handle: Long)
    private external fun nStats(handle: Long): DoubleArray

    interface TokenSink {
        fun onToken(piece: String)
    }

    companion object {
        /** Whether the CPU reports the dotprod (asimddp) feature; false if
         *  /proc/cpuinfo can't be read. */
        val cpuOk: Boolean = try {
            "asimddp" in CpuInfo.features(File("/proc/cpuinfo").readText())
        } catch (e: Throwable) {
            false
        }

        /** System.loadLibrary throws (not returns false) when missing. */
        val loaded: Boolean = cpuOk && try {
            // The OpenMP runtime is loaded first; its failure alone is ignored.
            runCatching { System.loadLibrary("omp") }
            System.loadLibrary("chibillm")
            true
        } catch (e: Throwable) {
            false
        }
    }

    override val available: Boolean = loaded

    /**
     * 0 means no model is loaded. [loadedPath] is non-null only while the handle is non-zero.
     */
    private var handle = 0L
    override var loadedPath: String? = null
        private set
    private val lock = Mutex()
    private var last = EngineStats()

    override suspend fun load(path: String, threads: Int, contextTokens: Int): Boolean = lock.withLock {
        if (!available) return@withLock false
        // A repeat load of the same path reuses the handle. Any other path frees the old model
        // first, so a failed load leaves nothing loaded.
        if (loadedPath == path && handle != 0L) return@withLock true
        free()
        val t0 = System.currentTimeMillis()
        // A throwing nLoad counts as a failed load.
        handle = runCatching { nLoad(path, threads, contextTokens) }.getOrDefault(0L)
        // Stats are reset on every real load attempt, and loadMs is recorded even when the load
        // fails.
        last = EngineStats(loadMs = System.currentTimeMillis() - t0)
        if (handle != 0L) loadedPath = path
        handle != 0L
    }

    override suspend fun chat(
        messages: List<Pair<String, String>>,
        maxTokens: Int,
        temperature: Float,
        grammar: String,
        deadlineMs: Long,
        onToken: (String) -> Unit,
    ): String = lock.withLock {
        check(handle != 0L) { "model not loaded" }
        // Roles and texts are parallel arrays: index i of both is one message.
        val roles = messages.map { it.first }.toTypedArray()
        val texts = messages.map { it.second }.toTypedArray()
        val raw = nChat(handle, roles, texts, maxTokens, temperature, grammar, deadlineMs,
            object : TokenSink {
                override fun onToken(piece: String) = onToken.invoke(piece)
            })
        // nStats reports the engine's prefill and decode rates and the
        // number of decoded tokens; the load time is kept.
        val s = nStats(handle)
        // Missing entries read as 0. copy keeps loadMs from the last load.
        last = last.copy(
            promptTps = s.getOrElse(0) { 0.0 },
            genTps = s.getOrElse(1) { 0.0 },
            genTokens = s.getOrElse(2) { 0.0 }.toInt(),
        )
        // Reasoning output is stripped from the returned answer.
        cleanThinking(raw)
    }

    override fun stats(): EngineStats = last

    // tryLock: the unload is skipped while a load or chat holds the lock.
    override fun unload() {
        if (lock.tryLock()) {
            try { free() } finally { lock.unlock() }
        }
    }

    /**
     * Called only with [lock] held. A throwing nFree is ignored, and the state is reset
     * regardless.
     */
    private fun free() {
        if (handle != 0L) runCatching { nFree(handle) }
        handle = 0L
        loadedPath = null
    }
}
