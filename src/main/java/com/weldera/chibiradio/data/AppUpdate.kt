package com.weldera.chibiradio.data

/** One published app update. */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    /** Release notes keyed by language code ("en", "ru", "uk", ...). */
    val notes: Map<String, String>,
) {
    /**
     * The notes for the user's language with a fixed fallback chain: their language -> English ->
     * Russian -> Ukrainian. The map's own key order never decides. Returns "" when nothing matches.
     */
    fun notesFor(lang: String): String {
        val chain = listOf(lang, "en", "ru", "uk")
        // Blank or whitespace-only notes are skipped, so an empty "en" entry falls through to
        // "ru".
        return chain.firstNotNullOfOrNull { notes[it]?.trim()?.takeIf(String::isNotEmpty) } ?: ""
    }

    /** The APK's own file name for saving the download. */
    val fileName: String get() = url.substringAfterLast('/')
}
