package com.weldera.chibiradio.ui

/** Test the AI connection off the main thread, report a human line. */
internal class TestConnection(private val model: AppViewModel,
                             private val onDone: (String) -> Unit) {
    suspend fun run() {
        val r = ListModelsResult(model).run()
        val e = r.exceptionOrNull()
        // getOrThrow cannot throw here because e is null; the model count is passed as "n".
        onDone(if (e == null) model.t("models_found", "n" to r.getOrThrow().size)
               else model.errorText(e))
    }
}
