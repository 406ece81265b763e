package com.weldera.chibiradio.llm

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The on-device LLM: a model-file manager under filesDir/models plus a stateful [engine],
 * with an idle-unload policy. */
class LocalLlm(
    val dir: File,
    /** The generation engine; [NativeLlama] in app. */
    val engine: LlmEngine,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val idleMs: Long = IDLE_MS,
) {
    @Volatile private var idleJob: Job? = null

    /** Stage of an in-flight download. */
    val download = MutableStateFlow(DownloadState())
    /** Generation guard: [report] ignores states from a superseded download. */
    val downloadGen = AtomicInteger()
    fun report(gen: Int, s: DownloadState) {
        // A report from an older generation is dropped, so a new download should bump downloadGen
        // before reporting.
        if (gen == downloadGen.get()) download.value = s
    }
    /** @return true if a resume `.part` file for [m] is on disk. */
    fun hasPart(m: ModelSpec): Boolean = File(dir, m.file + ".part").isFile
    /**
     * listFiles gives null when dir is missing or unreadable, which becomes an empty listing.
     */
    fun listing(): List<Pair<String, Long>> =
        dir.listFiles().orEmpty().filter { it.isFile }.map { it.name to it.length() }

    /** Catalog models installed in [dir], as decided by [ModelFiles.installed]. */
    fun installed(): List<ModelSpec> = ModelFiles.installed(listing())
    fun isInstalled(m: ModelSpec = ModelCatalog.default): Boolean =
        installed().any { it.id == m.id }
    fun fileOf(m: ModelSpec): File = File(dir, m.file)

    /** Generate via the chosen installed [m] on [threads] cores. Resets the idle-unload
     * timer. Throws if the model isn't installed or the load fails. */
    suspend fun chat(
        m: ModelSpec,
        threads: Int,
        messages: List<Pair<String, String>>,
        maxTokens: Int,
        grammar: String = "",
        deadlineMs: Long = 0L,
    ): String {
        // Stop a pending idle unload so it can't free the model during this load or chat.
        idleJob?.cancel()
        return try {
            val f = fileOf(m)
            check(f.isFile) { "no_model" }
            // load runs on every chat with a fixed 1024-token context; a failed check throws
            // IllegalStateException carrying the reason.
            check(engine.load(f.path, threads, CONTEXT)) { "load_failed" }
            engine.chat(messages, maxTokens, 0.0f, grammar, deadlineMs)
        } finally {
            // In finally, so the idle timer restarts even when chat throws; the previous timer is
            // cancelled so only one unload stays pending.
            idleJob?.cancel()
            idleJob = scope.launch { delay(idleMs); engine.unload() }
        }
    }

    /** Cancel the idle timer and free the model now. A later [chat] reloads. */
    fun release() {
        idleJob?.cancel()
        engine.unload()
    }

    /** Drop the model from the engine and delete its file and its `.part`. */
    fun delete(m: ModelSpec) {
        release()
        fileOf(m).delete()
        File(dir, m.file + ".part").delete()
    }

    /** Delete the garbage files reported by [ModelFiles.garbage], sparing [keepPart]'s file,
     * or else the file of the running download. */
    fun cleanup(keepPart: ModelSpec? = null) {
        // An explicit keepPart wins; otherwise only a running download's file is spared, and
        // nothing is spared when idle.
        val keep = keepPart?.file ?: download.value.takeIf { it.active }?.file
        for (f in ModelFiles.garbage(listing(), downloading = keep)) {
            File(dir, f).delete()
        }
    }

    companion object {
        const val CONTEXT = 1024
        const val IDLE_MS = 120_000L

        @Volatile var instance: LocalLlm? = null
            private set
        /**
         * Double-checked on the volatile instance; applicationContext keeps an Activity from being
         * held.
         */
        fun get(ctx: Context): LocalLlm = instance ?: synchronized(this) {
            instance ?: LocalLlm(
                File(ctx.applicationContext.filesDir, "models"),
                NativeLlama(),
            ).also { it.dir.mkdirs(); instance = it }
        }
    }
}
