package com.weldera.chibiradio.llm

/**
 * Picks which quantization of a model to offer on this device, and whether it
 * will fit at all. The ladder prefers Q4_K_M and steps down through smaller
 * quants.
 *
 * Pure and Android-free: free storage and the usable memory budget come in
 * through [DeviceProfile].
 */
object QuantPick {

    /** Sorted best-first. A quant not on the curated list simply isn't shown. */
    val ORDER = listOf("Q4_K_M", "Q4_K_S", "IQ4_XS", "Q4_0", "IQ4_NL", "Q3_K_M")

    /**
     * The quant tag must follow a '-', '_' or '.' and end the name with ".gguf", in any case;
     * group 1 is the tag alone.
     */
    private val quantRe = Regex("(?i)[-_.]((?:I?Q[1-8](?:_[0-9A-Z]+)*)|F16|BF16|F32)\\.gguf$")

    /** "Qwen3.5-2B-Q4_K_M.gguf" -> "Q4_K_M". Null means "not a model file". */
    fun quant(file: String): String? =
        quantRe.find(file)?.groupValues?.get(1)?.uppercase()

    /**
     * Estimated memory while running: the weights plus a fixed 250 MB and a
     * tenth of the file size for runtime overhead.
     */
    fun runtimeMb(sizeMb: Int): Int = sizeMb + 250 + sizeMb / 10

    /**
     * NO_SPACE: the file plus 300 MB doesn't fit in free storage. GOOD: the
     * runtime fits within 80 % of the budget. TIGHT: it fits within the full
     * budget. TOO_BIG: it doesn't fit in the budget.
     *
     * @param installed a model already on this phone skips the storage check.
     */
    fun fit(m: ModelSpec, p: DeviceProfile, installed: Boolean = false): Fit = when {
        // Storage is checked first, so NO_SPACE wins even when memory would fit.
        !installed && m.sizeMb + 300 > p.freeStorageMb -> Fit.NO_SPACE
        // Example: 1000 MB file -> 1000 + 250 + 100 = 1350 MB; with a 2000 MB budget the limit is
        // 1600, so GOOD.
        runtimeMb(m.sizeMb) <= p.modelBudgetMb * 0.8 -> Fit.GOOD
        runtimeMb(m.sizeMb) <= p.modelBudgetMb -> Fit.TIGHT
        else -> Fit.TOO_BIG
    }

    /**
     * The best listed quant that fits comfortably. First TIGHT if nothing fits
     * comfortably. Null if nothing is GOOD or TIGHT.
     */
    fun pick(models: List<ModelSpec>, p: DeviceProfile): ModelSpec? {
        // Quants missing from ORDER are dropped; the sort is stable, so same-quant entries keep
        // their input order.
        val sorted = models
            .filter { it.quant in ORDER }
            .sortedBy { ORDER.indexOf(it.quant) }
        // installed is not passed here, so the storage check always applies when picking.
        return sorted.firstOrNull { fit(it, p) == Fit.GOOD }
            ?: sorted.firstOrNull { fit(it, p) == Fit.TIGHT }
    }
}
