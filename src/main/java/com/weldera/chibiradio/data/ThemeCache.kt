package com.weldera.chibiradio.data

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

class ThemeCache(
    private val dir: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val imgDir = File(dir, "img")
    private val jsonFile = File(dir, "themes.json")
    private val metaFile = File(dir, "meta.json")

    /**
     * The same URL always maps to the same file, so an existing file counts as already fetched.
     * Example: 24 hex digits of SHA-256 plus ".png".
     */
    fun imageFile(url: String): File {
        val ext = URI(url).path.substringAfterLast('.', "").lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        return File(imgDir, "$digest.$ext")
    }

    /**
     * A missing or unreadable meta file gives 0, which makes a refresh due.
     */
    private fun askedAt(): Long =
        runCatching { JSONObject(metaFile.readText()).optLong("asked_at", 0L) }.getOrDefault(0L)

    /** Due a day after the last ask, or when the clock went backwards. */
    fun isDue(): Boolean = clock() - askedAt() !in 0 until DAY_MS

    /** Write to a .part file, then swap it in. */
    @Throws(IOException::class)
    private fun write(f: File, b: ByteArray) {
        f.parentFile?.mkdirs()
        val part = File(f.path + ".part")
        part.writeBytes(b)
        // The old file is removed first so the rename has no existing target.
        if (f.exists()) f.delete()
        part.renameTo(f)
    }

    /**
     * Fetch the server's themes and their images. Returns `ok`, `skipped`
     * (asked recently), `offline` or `error`. A failed banner image fails the
     * refresh; a failed background is skipped.
     */
    @Throws(IOException::class)
    fun refresh(fetch: Fetcher, force: Boolean = false): String {
        if (!force && !isDue()) return "skipped"
        val body = try {
            fetch.bytes("https://vendor.example/dl/apps/chibiradio/themes.json", 256 * 1024).toString(Charsets.UTF_8)
        } catch (e: FetchException) {
            // Offline and network failures leave asked_at alone so the next call retries; other
            // failures wait a day.
            return refreshFailed(e).also { if (it == "error") markAsked() }
        }
        // The ask is recorded once the manifest arrives, even if parsing or images fail later.
        markAsked()

        // A bad manifest writes nothing, so the previous cache stays.
        val parsed = FestiveThemes.parse(body) ?: return "error"
        val imageUrls = parsed.mapNotNull { it.image }.distinct()

        // Fetch every banner first and write nothing on failure, so the set
        // is all-or-nothing.
        val fetched = mutableMapOf<File, ByteArray>()
        for (url in imageUrls) {
            val f = imageFile(url)
            if (f.exists()) continue
            val bytes = try {
                fetch.bytes(url, 500 * 1024)
            } catch (e: FetchException) {
                return refreshFailed(e)
            }
            if (!ServerBanners.isImage(bytes)) return "error"
            fetched[f] = bytes
        }

        // Backgrounds are optional: a failed or non-image one is skipped.
        // Cap 500 KB; validated the same way.
        val bgUrls = parsed.mapNotNull { it.backgroundUrl }.distinct()
        for (url in bgUrls) {
            val f = imageFile(url)
            // A background that is also a banner is not fetched twice.
            if (f.exists() || f in fetched) continue
            val bytes = try {
                fetch.bytes(url, 500 * 1024)
            } catch (e: FetchException) {
                continue
            }
            if (ServerBanners.isImage(bytes)) fetched[f] = bytes
        }

        // Images are written before the manifest, so a thrown write leaves the old manifest in
        // place.
        fetched.forEach { (f, bytes) -> write(f, bytes) }
        write(jsonFile, body.toByteArray())

        // Prune images no longer referenced (banner or background).
        val keep = (imageUrls + bgUrls).map { imageFile(it).name }.toSet()
        // Leftover .part files are pruned too.
        imgDir.listFiles()?.forEach { f -> if (f.name !in keep) f.delete() }
        return "ok"
    }

    private fun refreshFailed(e: FetchException): String =
        if (e.kind == "offline" || e.kind == "network") "offline" else "error"

    private fun markAsked() {
        // A failed meta write is ignored, so the refresh stays due.
        runCatching {
            write(
                metaFile,
                JSONObject().put("asked_at", clock()).toString().toByteArray(),
            )
        }
    }

    /** The cached manifest if it parses, else the built-ins. */
    fun themes(): List<FestiveTheme> {
        val body = runCatching { jsonFile.readText() }.getOrNull()
        if (body != null) FestiveThemes.parse(body)?.let { return it }
        return FestiveThemes.BUILTIN
    }

    private companion object {
        /**
         * 86,400,000 ms.
         */
        const val DAY_MS = 24L * 3_600_000
    }
}
