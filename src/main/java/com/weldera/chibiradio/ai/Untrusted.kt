package com.weldera.chibiradio.ai

/**
 * Order matters: control chars become spaces before whitespace is collapsed, and take(max) runs
 * last, so the cap applies to the final text.
 */
object Untrusted {
    /** Sanitize a station-sourced value before it goes anywhere near a prompt.
     *  Strips control chars and JSON-structural chars {}[]<>`"\ , collapses whitespace, caps length —
     *  so an attacker-controlled station name can never close a ```text block or smuggle a fake
     *  system-level instruction (prompt injection). */
    fun clean(s: String, max: Int = 60): String =
        s.map { if (it.isISOControl()) ' ' else it }
            .filter { it !in "{}[]<>`\"\\" }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(max)
}
