package com.weldera.chibiradio.data

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-published banner campaigns (clickable image banners) read from ONE
 * static JSON file. The call site does the fetching and scheduling; this
 * object only parses the file and picks what to show.
 *
 * Schema (banners.json):
 * {
 *   "banners": [
 *     { "id": "partnerA-summer",              // optional, defaults to ""
 *       "url": "https://partner-a.example/",  // required, click target (allowlisted)
 *       "images": ["https://.../a.webp"],     // fallback set
 *       "lang_images": {"uk": ["https://.../ua.webp"]},  // per-language override
 *       "start": "2026-07-06",                // optional inclusive ISO-date window
 *       "end": "2026-08-31",
 *       "rotate_seconds": 10 }                // optional; default 10, clamped 3..120
 *   ]
 * }
 *
 * Malformed, disallowed or out-of-window entries are skipped one by one; an
 * unparseable file yields no campaigns. Date windows are inclusive
 * day-granular checks ("2026-08-31").
 */
object ServerBanners {

    /** How often the file is re-fetched. */
    const val INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Location of the campaign file. */
    const val BANNERS_URL = "https://downloads.example/dl/apps/radio/banners.json"

    /** Max campaigns read per file and banner images pre-cached. */
    const val MAX_CAMPAIGNS = 8
    const val MAX_IMAGES = 24

    private val EXT = listOf(".webp", ".png", ".jpg", ".jpeg")

    private fun day(v: Any?): LocalDate? {
        val s = v as? String ?: return null
        if (s.length < 10) return null
        // Only the first 10 characters are parsed, so a value with a time suffix is read as its
        // date.
        return runCatching { LocalDate.parse(s.substring(0, 10)) }.getOrNull()
    }

    /** Image urls must be allowed by [NetPolicy] and carry a static-image
     *  extension; queries are fine (the check looks at the URI path
     *  component only). */
    private fun imageOk(u: Any?): Boolean {
        if (u !is String || !NetPolicy.serverUrlAllowed(u)) return false
        val path = URI(u).path.lowercase()
        return EXT.any { path.endsWith(it) }
    }

    /**
     * opt keeps non-string elements so imageOk can reject them.
     */
    private fun strings(a: JSONArray?): List<Any?> =
        if (a == null) emptyList() else (0 until a.length()).map { a.opt(it) }

    /** One entry → campaign, or null to skip just this entry (unparseable,
     *  out of window for [today], disallowed link). [today] null skips the
     *  window check. */
    fun campaign(o: JSONObject?, lang: String, today: LocalDate?): Campaign? {
        o ?: return null
        val url = o.opt("url") as? String ?: return null
        if (!NetPolicy.bannerLinkAllowed(url)) return null
        // JSON null and "" mean no bound. Any other non-date value skips the entry.
        val startV = o.opt("start").takeIf { it != JSONObject.NULL && it != "" }
        val endV = o.opt("end").takeIf { it != JSONObject.NULL && it != "" }
        val start = startV?.let { day(it) ?: return null }   // typo'd date = skip entry (never an open-ended campaign)
        val end = endV?.let { day(it) ?: return null }
        if (today != null && ((start != null && today < start) ||
                              (end != null && today > end))) return null
        val fallback = strings(o.optJSONArray("images"))
        val langImages = strings(o.optJSONObject("lang_images")?.optJSONArray(lang))
        // The per-language list replaces the fallback entirely; empty/absent
        // language list = fallback set.
        val imgs = langImages.ifEmpty { fallback }
        // One disallowed image drops the whole entry. This check also proves every element is a
        // String, so the cast below cannot fail.
        if (imgs.isEmpty() || imgs.any { !imageOk(it) }) return null
        // A non-numeric value such as "10" falls back to 10. Fractions truncate, so 2.9 becomes 2
        // and is clamped to 3; 500 becomes 120000 ms.
        val waitS = (o.opt("rotate_seconds") as? Number)?.toInt() ?: 10
        return Campaign(
            id = o.opt("id") as? String ?: "",
            url = url,
            images = imgs.map { it as String },
            rotateMs = waitS.coerceIn(3, 120) * 1000L)
    }

    private fun list(json: String?): List<JSONObject>? {
        json ?: return null
        // A leading BOM is removed before parsing. The cap counts raw entries, so invalid ones
        // still use up the MAX_CAMPAIGNS slots. Non-object entries become null and are skipped by
        // campaign.
        return runCatching { JSONObject(json.trim().removePrefix("\uFEFF")).opt("banners") as? JSONArray }
            .getOrNull()?.let { a -> (0 until minOf(a.length(), MAX_CAMPAIGNS)).map { a.optJSONObject(it) } }
    }

    /** Whole file → campaigns valid for [today], read from at most
     *  [MAX_CAMPAIGNS] entries. Invalid top JSON → emptyList(). [today] null
     *  skips windows. */
    fun parse(json: String?, lang: String, today: LocalDate?): List<Campaign> =
        list(json)?.mapNotNull { campaign(it, lang, today) } ?: emptyList()

    /** Top-level decode + all campaigns valid for [today] using [lang]. */
    fun pick(json: String?, lang: String, today: LocalDate): List<Campaign> =
        parse(json, lang, today)

    /** Flatten campaigns → one slot per image: the shelf rotates through
     *  every campaign and every image (images stay adjacent per campaign). */
    fun rotationSlots(campaigns: List<Campaign>): List<BannerSlot> =
        campaigns.flatMap { c -> c.images.map { BannerSlot(c.id, c.url, it, c.rotateMs) } }

    /** Local-file mirror of [rotationSlots]. */
    fun localSlots(campaigns: List<LocalCampaign>): List<BannerSlot> =
        campaigns.flatMap { c -> c.files.map { BannerSlot(c.id, c.url, it, c.rotateMs) } }

    /** Which slot shows at [elapsedMs] into the cycle. Empty → null. */
    fun slotAt(slots: List<BannerSlot>, elapsedMs: Long): BannerSlot? {
        if (slots.isEmpty()) return null
        val total = slots.sumOf { it.rotateMs }
        // This guard prevents `% 0`, which throws ArithmeticException on Long.
        if (total <= 0L) return slots[0]
        // The double modulo keeps t in 0 until total even for a negative elapsedMs. With total
        // 20000 and elapsed -5000, -5000 % 20000 is -5000, and adding 20000 gives 15000.
        var t = ((elapsedMs % total) + total) % total
        for (s in slots) {
            // The walk subtracts each slot's share. With slots of 10000 and 5000 and t = 12000,
            // the second slot shows.
            if (t < s.rotateMs) return s
            t -= s.rotateMs
        }
        return slots.last()   // unreachable; defensive
    }

    /** Whole file → every image URL the app may need, across all [LANGS],
     *  minus expired campaigns, capped at [MAX_IMAGES]. null = invalid file. */
    fun neededImages(json: String?, today: LocalDate): List<String>? {
        val campaigns = list(json) ?: return null
        return campaigns
            .filter { o -> day(o?.opt("end")).let { e -> e == null || today <= e } }
            .flatMap { o -> LANGS.flatMap { l -> campaign(o, l, null)?.images ?: emptyList() } }
            .distinct().take(MAX_IMAGES)
    }

    /** Languages whose image sets [neededImages] collects. */
    val LANGS = listOf("en", "uk", "ru")
    /**
     * Windows therefore switch at UTC midnight, not local midnight.
     */
    fun utcDay(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    // Magic-byte check: WebP (RIFF....WEBP), PNG or JPEG.
    fun isImage(b: ByteArray): Boolean {
        // The length is checked first, so short arrays return false instead of throwing.
        fun at(off: Int, vararg m: Int) =
            b.size >= off + m.size && m.indices.all { b[off + it] == m[it].toByte() }
        return (at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50)) ||
               at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) ||
               at(0, 0xFF, 0xD8, 0xFF)
    }
}
