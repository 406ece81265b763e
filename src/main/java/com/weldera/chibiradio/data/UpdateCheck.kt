package com.weldera.chibiradio.data

import java.util.Locale

import org.json.JSONObject

/**
 * Reads the published `version.json` and decides whether a newer release is
 * offered. The release is taken from the `android` block; a build only ever
 * updates to a strictly higher versionCode.
 *
 * Content rules: the APK URL must be allowed by [NetPolicy], its file name
 * must match ^ChibiRadio-\d+\.\d+\.\d+\.apk$, and `sha256` must be 64 hex
 * characters.
 */
object UpdateCheck {
    /** Where the version manifest lives. */
    const val VERSION_URL = "https://downloads.example/dl/apps/app/version.json"

    /** Minimum gap between checks. */
    const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    /** The only APK file names ever accepted from the server. */
    private val APK_NAME = Regex("""^ChibiRadio-\d+\.\d+\.\d+\.apk$""")

    /**
     * The `android` release block, regardless of whether it is newer than
     * anything installed: null on malformed JSON, missing fields, a
     * non-positive code, a blank name, a URL not allowed by [NetPolicy], a
     * malformed hash, or an APK file name that is not `ChibiRadio-<X.Y.Z>.apk`.
     * String-valued `notes` entries are carried along.
     */
    fun parseBlock(json: String?): AppUpdate? {
        if (json.isNullOrBlank()) return null
        // A leading byte-order mark survives trim() and would break JSON parsing; malformed JSON
        // gives null instead of throwing.
        val doc = runCatching { JSONObject(json.trim().removePrefix("\uFEFF")) }.getOrNull() ?: return null
        val obj = doc.optJSONObject("android") ?: return null
        val versionName = obj.opt("versionName") as? String ?: return null
        // A fractional code truncates (12.9 → 12); a string "12" is not a Number and gives null.
        val versionCode = (obj.opt("versionCode") as? Number)?.toInt() ?: return null
        val url = obj.opt("url") as? String ?: return null
        val sha256 = obj.opt("sha256") as? String ?: return null
        if (versionCode <= 0 || versionName.isBlank()) return null
        if (!NetPolicy.serverUrlAllowed(url) || !Hash.isHex64(sha256)) return null
        // Only the last path segment is checked, so a query or fragment fails:
        // ".../ChibiRadio-1.2.3.apk?x=1" is rejected.
        if (!APK_NAME.matches(url.substringAfterLast('/'))) return null
        val notes = LinkedHashMap<String, String>()
        val notesObj = obj.optJSONObject("notes")
        if (notesObj != null) {
            for (lang in notesObj.keys()) {
                val text = notesObj.opt(lang) as? String
                // Non-string note values are dropped; LinkedHashMap keeps the order keys()
                // returns.
                if (text != null) notes[lang] = text
            }
        }
        // The hash is stored trimmed and lowercase; the URL is kept exactly as served.
        return AppUpdate(versionName.trim(), versionCode, url, sha256.trim().lowercase(Locale.ROOT), notes)
    }

    /**
     * The update offered to a build with [currentCode], or null when there
     * is none: a block failing any content rule ([parseBlock] returns null),
     * or a versionCode that is not strictly higher.
     */
    fun parse(json: String?, currentCode: Int): AppUpdate? {
        val u = parseBlock(json) ?: return null
        // An equal versionCode is not newer, so re-publishing the installed build offers nothing.
        return u.takeIf { isNewer(it.versionCode, currentCode) }
    }

    /** Strictly-newer rule. */
    fun isNewer(server: Int, current: Int): Boolean = server > current

    /** True when a check is due ([lastCheckAt] epoch ms); also when the clock went back. */
    fun due(lastCheckAt: Long, now: Long): Boolean =
        now - lastCheckAt !in 0..<INTERVAL_MS
}
