package com.weldera.chibiradio.llm

/** The curated offline-model catalog: each entry pinned to a revision and an exact SHA-256. */
object ModelCatalog {
    /** Qwen3 0.6B (Apache-2.0), Q4_K_M. */
    val QWEN3_06B = ModelSpec(
        id = "qwen3-0.6b-q4km",
        title = "Qwen3 0.6B (Q4_K_M)",
        license = "Apache-2.0",
        repo = "sample-uploader/Qwen_Qwen3-0.6B-GGUF",
        revision = "60b85c0e3d8fe0f6474f406922a26d12aca4550d",
        file = "Qwen_Qwen3-0.6B-Q4_K_M.gguf",
        sizeBytes = 484_220_320L,
        sha256 = "9acfc1e001311f34b4252001b626f2e466d592a42065f66571bff3790d4e1b14",
        quant = "Q4_K_M",
    )

    /** The installable models. */
    val entries: List<ModelSpec> = listOf(QWEN3_06B)
    /**
     * Must be one of entries so byId and byFile can find it.
     */
    val default: ModelSpec = QWEN3_06B

    /**
     * Returns null for an unknown id or file; with duplicates the first entry wins.
     */
    fun byId(id: String): ModelSpec? = entries.firstOrNull { it.id == id }
    fun byFile(file: String): ModelSpec? = entries.firstOrNull { it.file == file }
}
