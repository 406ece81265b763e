package com.weldera.chibiradio.data

import java.io.File
import java.security.MessageDigest

/**
 * SHA-256 helpers with lowercase hex output, offline + stdlib only.
 */
object Hash {

    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

    /**
     * A negative byte still formats as two chars (-1 → "ff"), so a 32-byte digest gives 64 chars.
     */
    fun hex(b: ByteArray): String =
        b.joinToString("") { "%02x".format(it) }

    /** Streamed SHA-256 hex of a file (no full heap load). */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                // Only the n bytes actually read are hashed, since read may fill just part of buf.
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** A plausible SHA-256 hex (64 hex chars, surrounding whitespace ignored). */
    fun isHex64(s: String?): Boolean = s != null && HEX64.matches(s.trim())

    /** Case-insensitive equality on canonical hex. False if either side is not a 64-hex hash. */
    fun matches(actual: String?, expected: String?): Boolean {
        // Only expected is format-checked. A malformed actual simply fails the equality, and
        // surrounding whitespace and case are ignored on both sides.
        if (!isHex64(expected) || actual == null) return false
        return actual.trim().lowercase() == expected!!.trim().lowercase()
    }
}
