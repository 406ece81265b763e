package com.weldera.chibiradio.llm

/** Pure CPU heuristics used by [DeviceProbe]. */
object CpuInfo {

    /** The `Features : ...` line, split on any whitespace run. */
    fun features(cpuinfo: String): Set<String> =
        cpuinfo.lineSequence()
            .filter { it.trim().startsWith("Features", ignoreCase = true) }
            .flatMap { it.substringAfter(':').trim().split(Regex("\\s+")) }
            .filter { it.isNotBlank() }
            .toSet()

    /** Heterogeneous big.LITTLE: cores within 75% of the top frequency. Unknown (0) frequencies are ignored. */
    fun bigCores(maxFreqs: List<Long>): Int {
        val real = maxFreqs.filter { it > 0 }
        // With no known frequency, half the listed cores count as big, and at least one even for
        // an empty list.
        if (real.isEmpty()) return (maxFreqs.size / 2).coerceAtLeast(1)
        val top = real.max()
        // Example: 2400000, 1800000, 1000000 gives threshold 1800000, so two big cores.
        return real.count { it >= top * 0.75 }
    }
}
