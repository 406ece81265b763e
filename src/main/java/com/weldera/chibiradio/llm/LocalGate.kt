package com.weldera.chibiradio.llm

/** Offline LLM path: a pure hardware/storage check — a non-null reason tells why the
 * device can't run the local model. */
object LocalGate {
    /** Low-spec floor. */
    const val MIN_RAM_MB = 3400
    /**
     * 1536 MB is about three times the 484,220,320-byte catalog model.
     */
    const val MIN_FREE_MB = 1536L

    // Stable reason tokens, in the order they are checked.
    const val KEYPAD = "keypad"
    const val NO_ARM64 = "no_arm64"
    const val NO_DOTPROD = "no_dotprod"
    const val LOW_RAM = "low_ram"
    const val NO_LIB = "no_lib"
    const val NO_SPACE = "no_space"

    /** First failing gate, or null if the device can run the local model. A candidate is:
     * non-keypad, 64-bit ARM, dot-product-capable, ≥3.4GB RAM, the native lib loads, and
     * there is room for the model unless it is already installed. */
    fun reason(
        p: DeviceProfile,
        keypad: Boolean,
        libLoaded: Boolean,
        modelInstalled: Boolean,
    ): String? = when {
        // The first true branch wins, so a keypad device reports keypad even when it also lacks
        // arm64.
        keypad -> KEYPAD
        !p.arm64 -> NO_ARM64
        !p.dotprod -> NO_DOTPROD
        p.totalRamMb < MIN_RAM_MB -> LOW_RAM
        !libLoaded -> NO_LIB
        // An installed model needs no new room, so free storage only matters before a download.
        !modelInstalled && p.freeStorageMb < MIN_FREE_MB -> NO_SPACE
        else -> null
    }
}
