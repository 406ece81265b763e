package com.weldera.chibiradio.llm

/** What DeviceProbe reads off the phone. All fields are best-effort: failed reads fall back to defaults, so a restricted device just reports less capability. */
data class DeviceProfile(val totalRamMb: Int, val availRamMb: Int, val cores: Int, /** Heuristic: cores clocked within 75% of the fastest core = "big cores". */
                         val bigCores: Int, val arm64: Boolean, /** asimddp = ARMv8.2 dot-product instructions. */
                         val dotprod: Boolean, val freeStorageMb: Long) {

    /** Decode threads: big cores clamped to 2..6, never more than the cores that exist. */
    val threads: Int get() = bigCores.coerceIn(2, 6).coerceAtMost(cores.coerceAtLeast(1))
    /** RAM available for model weights: at most 45% of total RAM, keeping 500 MB of the available RAM free. */
    val modelBudgetMb: Int get() = minOf((totalRamMb * 0.45).toInt(), availRamMb - 500).coerceAtLeast(0)
}
