/*
 * Hashes a stream or file with SHA-256 into lowercase hex, reading 64 KiB chunks; the file
 * overload opens and closes the stream around the stream overload.
 */
package com.weldera.chibiradio.llm

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

object Sha256 {
    fun of(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            // A negative count marks end of stream.
            if (n < 0) break
            md.update(buf, 0, n)
        }
        val d = md.digest()
        // Each byte formats as two hex digits, so the digest is 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    fun of(file: File): String = file.inputStream().use { of(it) }

    /**
     * True only when [file] is a real file whose checksum matches [expected]
     * (case-insensitive).
     */
    fun matches(file: File, expected: String): Boolean =
        file.isFile && of(file).equals(expected, ignoreCase = true)
}
