package com.weldera.chibiradio.data

import java.net.IDN
import java.net.URI
import java.util.Locale

/**
 * Pure validation + normalisation of the server-URL field. Normalisation:
 * trimmed input, the scheme lowercased, the host lowercased and punycoded
 * (via [IDN]), port/path carried through unchanged.
 */
object UrlCheck {
    /** Result of checking a typed URL. */
    sealed interface Result {
        data class Ok(val url: String) : Result
        data class Bad(val reason: String) : Result
    }

    /** Check [raw] and return the normalised URL, or the failure reason. */
    fun check(raw: String): Result {
        val t = raw.trim()
        if (t.isEmpty()) return Result.Bad("empty")
        if (t.any { it.isWhitespace() || it.isISOControl() }) return Result.Bad("spaces")

        val m = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):(.*)$""").find(t)
            ?: return Result.Bad("scheme")
        val scheme = m.groupValues[1].lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return Result.Bad("scheme")

        val rest = m.groupValues[2]
        // Opaque forms like "http:host" have no authority and are refused.
        if (!rest.startsWith("//")) return Result.Bad("host")
        val after = rest.substring(2)
        val cut = after.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (cut < 0) after else after.substring(0, cut)
        val tail = if (cut < 0) "" else after.substring(cut)
        // User info like "user@host" is refused.
        if ('@' in authority) return Result.Bad("host")

        var host = authority
        var port = ""
        val colon = authority.lastIndexOf(':')
        // A trailing ']' marks a bare IPv6 literal, whose colons are not a port; "[::1]:8080"
        // still splits at the last colon.
        if (colon >= 0 && !authority.endsWith("]")) {
            port = authority.substring(colon + 1)
            host = authority.substring(0, colon)
            // An empty port such as "host:" is rejected here.
            val p = port.toIntOrNull() ?: return Result.Bad("port")
            // The port text is kept as typed, so "080" passes and stays "080".
            if (p !in 1..65535) return Result.Bad("port")
        }
        if (host.isEmpty() || host.startsWith(".") || ".." in host) {
            return Result.Bad("host")
        }
        val ascii = try {
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            return Result.Bad("host")
        }
        if (ascii.isEmpty() || !ascii.all { it.isLetterOrDigit() || it in ".-[]:" }) {
            return Result.Bad("host")
        }

        val out = "$scheme://" + ascii + (if (port.isEmpty()) "" else ":$port") + tail
        return try {
            // URI parsing is the final syntax check, e.g. a malformed escape "%zz" in the path
            // gives Bad("bad").
            URI(out)
            Result.Ok(out)
        } catch (e: Exception) {
            Result.Bad("bad")
        }
    }

    /** The normalised URL, or null when [raw] is not a valid server URL. */
    fun okOrNull(raw: String): String? = (check(raw) as? Result.Ok)?.url
}
