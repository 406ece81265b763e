package com.weldera.chibiradio.llm

/**
 * A downloadable model, pinned to a repository revision, with its expected
 * size and sha256.
 */
data class ModelSpec(
    val id: String,
    val title: String,
    /** Model license as published upstream. */
    val license: String,
    val repo: String,
    val revision: String,
    val file: String,
    val sizeBytes: Long,
    val sha256: String,
    /** Which quantization [file] is. */
    val quant: String,
) {
    /**
     * Whole MiB, truncated: 1,610,612,736 bytes gives 1536, and anything under 1 MiB gives 0.
     */
    val sizeMb: Int get() = (sizeBytes / (1 shl 20)).toInt()
    /**
     * The pinned revision fixes which file content is fetched.
     */
    val url: String get() = "https://huggingface.co/$repo/resolve/$revision/$file"

    /** The repository tree at the pinned revision. */
    val sourceUrl: String get() = "https://huggingface.co/$repo/tree/$revision"
}
