package com.weldera.chibiradio.data

object Signatures {
    /**
     * True only when both sets are non-empty and contain the same entries,
     * compared case-insensitively. Empty on either side never matches.
     */
    fun sameSigner(installed: Set<String>, apk: Set<String>): Boolean {
        // Needed because two empty sets would otherwise compare equal.
        if (installed.isEmpty() || apk.isEmpty()) return false
        // So "AB01" matches "ab01".
        fun norm(s: Set<String>) = s.map { it.lowercase() }.toSet()
        return norm(installed) == norm(apk)
    }
}
