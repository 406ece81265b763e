/*
 * Extracts the StreamTitle value from an ICY metadata block. It tries strict UTF-8 first and falls
 * back to windows-1251. It then collapses whitespace and returns "" for a missing, "-" or URL
 * title.
 */
package com.weldera.chibiradio.rec

import java.nio.ByteBuffer
import java.nio.charset.Charset

/** ICY (Shoutcast) in-stream metadata parsing. */
object Icy {
    private val TITLE = Regex("StreamTitle='(.*?)';", RegexOption.DOT_MATCHES_ALL)

    /** Raw metadata block (NUL-padded) → cleaned title or "". */
    fun parse(block: ByteArray): String {
        // Only the bytes before the first NUL are decoded.
        val cut = block.takeWhile { it != 0.toByte() }.toByteArray()
        val raw = decode(cut)
        // The lazy match ends at the first "';", so a title containing that sequence is cut there.
        val title = TITLE.find(raw)?.groupValues?.get(1) ?: return ""
        // ICY titles are single-line; collapse all whitespace runs to one space.
        val clean = title.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // Skip placeholder and URL titles
        if (clean == "-" || clean.startsWith("http://") || clean.startsWith("https://")) return ""
        return clean
    }

    private fun decode(b: ByteArray): String = try {
        // A fresh decoder reports malformed input by throwing, which triggers the fallback
        // charset.
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString()
    } catch (e: Exception) {
        String(b, Charset.forName("windows-1251"))   // Cyrillic fallback
    }
}
