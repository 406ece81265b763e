package com.weldera.chibiradio.data

import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Disk cache for the server banner feed, inside [dir]:
 *   banners.json — the raw feed
 *   img/<hash>.<ext> — images (content-addressed)
 *   meta.json — last refresh time
 */
class BannerCache(private val dir: File, private val clock: () -> Long = System::currentTimeMillis) {

    private val imgDir = File(dir, "img")
    private val jsonFile = File(dir, "banners.json")
    private val metaFile = File(dir, "meta.json")

    fun imageFile(url: String): File {
        // Without a dot in the path the extension is empty and the name ends in a bare dot. The
        // name uses the first 24 hex characters of the SHA-256, so 12 bytes.
        val ext = URI(url).path.substringAfterLast('.', "").lowercase()
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        return File(imgDir, "$hash.$ext")
    }

    /**
     * A missing or unreadable meta file counts as time 0, so the feed is due.
     */
    fun fetchedAt(): Long =
        runCatching { JSONObject(metaFile.readText()).optLong("fetched_at", 0L) }.getOrDefault(0L)

    fun isDue(): Boolean {
        val age = clock() - fetchedAt()
        // Due once a day, or whenever the stored time lies in the future.
        return age !in 0 until ServerBanners.INTERVAL_MS
    }

    /** Returns "ok" | "skipped" | "offline" | "error". Atomic-ish: writes to .part then renames. */
    fun refresh(fetch: Fetcher, force: Boolean = false): String {
        if (!force && !isDue()) return "skipped"
        val body = try {
            String(fetch.bytes("https://banners.example/feed/banners.json", 262_144))
        } catch (e: FetchException) {
            return if (e.kind == "offline" || e.kind == "network") "offline" else "error"
        }
        val needed = ServerBanners.neededImages(body, ServerBanners.utcDay(clock()))
            ?: return "error" // malformed feed -> keep the previous cached banners

        imgDir.mkdirs()
        // Images are held in memory until all are fetched and checked. Any failure returns before
        // anything is written, which leaves the old feed and images in place.
        val downloads = LinkedHashMap<File, ByteArray>()
        for (url in needed) {
            val f = imageFile(url)
            if (!f.exists()) {
                val bytes = try {
                    fetch.bytes(url, 512_000)
                } catch (e: FetchException) {
                    return if (e.kind == "offline" || e.kind == "network") "offline" else "error"
                }
                if (!ServerBanners.isImage(bytes)) return "error"
                downloads[f] = bytes
            }
        }
        for ((f, bytes) in downloads) {
            val part = File(f.path + ".part")
            part.writeBytes(bytes)
            part.renameTo(f)
        }

        val jsonPart = File(dir, "banners.json.part")
        jsonPart.writeText(body)
        // File.renameTo can fail when the target exists on some platforms, so the old feed is
        // deleted first.
        if (jsonFile.exists()) jsonFile.delete()
        jsonPart.renameTo(jsonFile)
        // The time is written last, so a failed write above leaves the feed still due.
        metaFile.writeText(JSONObject().put("fetched_at", clock()).toString())

        // Prune images no longer referenced by the feed.
        val keep = needed.map { imageFile(it).name }.toSet()
        // Pruning runs only after the new feed is in place, keeping today's needed images.
        imgDir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
        return "ok"
    }

    /** Resolved local campaigns for display, skipping any whose images aren't all cached. */
    fun current(lang: String): List<LocalCampaign> {
        val body = runCatching { jsonFile.readText() }.getOrNull() ?: return emptyList()
        val campaigns = ServerBanners.parse(body, lang, ServerBanners.utcDay(clock()))
        return campaigns.mapNotNull { c ->
            val files = c.images.map { imageFile(it) }
            if (files.isNotEmpty() && files.all { it.exists() }) {
                LocalCampaign(c.id, c.url, files, c.rotateMs)
            } else null
        }
    }
}
