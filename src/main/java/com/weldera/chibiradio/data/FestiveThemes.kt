/*
 * Holds the built-in holiday themes, turns a downloaded JSON manifest into validated FestiveTheme
 * values, and picks the one to show on a given day. parse reads the themes array and passes each
 * entry to theme, which rejects entries with a bad id, period or image, or with nothing to draw.
 * active filters any theme list through inPeriod and takes the highest priority. wallKey maps a
 * theme to a built-in wallpaper key. A period is either a pair of full ISO dates or a pair of
 * month-day values, and a month-day pair may wrap past the year boundary.
 */
package com.weldera.chibiradio.data

import java.net.URI
import java.time.LocalDate
import java.time.MonthDay
import org.json.JSONArray
import org.json.JSONObject

object FestiveThemes {
    /**
     * christmas falls inside the new_year period, so its priority of 110 makes it win from 12-24
     * to 12-26.
     */
    val BUILTIN: List<FestiveTheme> = listOf(
        FestiveTheme(
            "christmas", "12-24", "12-26", 110, Particles.SNOW, Garland.LIGHTS,
            opaqueColors(0xE53935, 0x2EA043, 0xFFC107),
        ),
        FestiveTheme(
            "new_year", "12-01", "01-08", 100, Particles.SNOW, Garland.LIGHTS,
            opaqueColors(0xE53935, 0xFFC107, 0x2EA043, 0x2F8CFF, 0xE64AD2),
        ),
        FestiveTheme(
            "halloween", "10-25", "10-31", 100, Particles.BATS, Garland.FLAGS,
            opaqueColors(0xF57C00, 0x7B3FB5),
        ),
        FestiveTheme(
            "ua_independence", "08-23", "08-25", 100, Particles.CONFETTI, Garland.FLAGS,
            opaqueColors(0x1E74D6, 0xFFD500),
        ),
        FestiveTheme(
            "canada_day", "06-30", "07-02", 100, Particles.MAPLE, Garland.FLAGS,
            opaqueColors(0xD80621, 0xFFFFFF),
        ),
        FestiveTheme(
            "women_day", "03-07", "03-09", 100, Particles.FLOWERS, Garland.FLAGS,
            opaqueColors(0xE85D9E, 0xFFC93C, 0x9C6ADE),
        ),
        FestiveTheme(
            "valentine", "02-13", "02-14", 100, Particles.HEARTS, Garland.NONE,
            opaqueColors(0xE53963, 0xF48FB1),
        ),
    )

    /**
     * parse reads at most this many entries of the themes array.
     */
    const val MAX_THEMES = 32
    /**
     * Caps how many colors are kept for one parsed theme.
     */
    const val MAX_COLORS = 8
    const val THEMES_URL = "https://themes.example/dl/apps/radio/themes.json"

    /** Ключи встроенных обоев. */
    val WALLS: List<String> = listOf(
        "new_year", "christmas", "halloween", "ua_independence", "canada_day",
        "women_day", "valentine", "autumn", "birthday",
    )

    private val EXT = listOf(".webp", ".png", ".jpg", ".jpeg")

    /**
     * ORs a full alpha byte into each 0xRRGGBB value, so every result is an opaque ARGB int.
     */
    private fun opaqueColors(vararg rgb: Int): List<Int> = rgb.map { it or 0xFF000000.toInt() }

    /** Ключ обоев темы: поле `background`, затем id, иначе — по виду частиц. */
    fun wallKey(t: FestiveTheme): String {
        val bg = t.background
        // For example, canada_day is not found as a background but matches WALLS by its id. A
        // custom theme with MAPLE particles and no known background or id falls through to autumn.
        if (bg != null && bg in WALLS) return bg
        if (t.id in WALLS) return t.id
        return when (t.particles) {
            Particles.SNOW -> "new_year"
            Particles.BATS -> "halloween"
            Particles.MAPLE -> "autumn"
            Particles.FLOWERS -> "women_day"
            Particles.HEARTS -> "valentine"
            Particles.STARS, Particles.CONFETTI, Particles.NONE -> "birthday"
        }
    }

    private val HEX = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * Only a 10-character string is tried as an ISO date, so MM-DD text never reaches
     * LocalDate.parse. A parse failure becomes null.
     */
    private fun fullDay(s: String): LocalDate? =
        if (s.length == 10) runCatching { LocalDate.parse(s) }.getOrNull() else null

    /**
     * Adds the leading -- that MonthDay.parse expects, and tries only 5-character input.
     */
    private fun monthDay(s: String): MonthDay? =
        if (s.length == 5) runCatching { MonthDay.parse("--$s") }.getOrNull() else null

    /** Полные даты должны идти по порядку; иначе оба конца должны читаться как ММ-ДД. */
    fun periodOk(start: String, end: String): Boolean {
        val f = fullDay(start); val fe = fullDay(end)
        if (f != null && fe != null) return f <= fe
        // A full start date with an MM-DD end fails here as well, because a 10-character start is
        // never read as MM-DD.
        val m = monthDay(start); val me = monthDay(end)
        return m != null && me != null
    }

    /** start <= end → отрезок [start; end], иначе
     *  период через границу года. */
    fun inPeriod(t: FestiveTheme, today: LocalDate): Boolean {
        val fs = fullDay(t.start); val fe = fullDay(t.end)
        if (fs != null && fe != null) return today >= fs && today <= fe
        val ms = monthDay(t.start) ?: return false
        val me = monthDay(t.end) ?: return false
        val cur = MonthDay.from(today)
        return when {
            // new_year runs from 12-01 to 01-08, so ms > me. A day such as 01-05 passes through
            // cur <= me.
            ms <= me -> cur >= ms && cur <= me
            else -> cur >= ms || cur <= me
        }
    }

    /** Из действующих тем — с наибольшим приоритетом; enabled = false гасит всё. */
    fun active(themes: List<FestiveTheme>, today: LocalDate, enabled: Boolean): FestiveTheme? {
        if (!enabled) return null
        // On 12-25 both christmas (110) and new_year (100) are in period, so christmas is
        // returned. On equal priority, maxByOrNull keeps the earlier list entry.
        return themes.filter { inPeriod(it, today) }.maxByOrNull { it.priority }
    }

    /** Адрес разрешён NetPolicy, а путь кончается знакомым расширением. */
    fun imageOk(u: String?): Boolean {
        if (u == null || !NetPolicy.serverUrlAllowed(u)) return false
        // Only the lowercased URI path is checked, so a query string does not affect the match and
        // .PNG also passes.
        val path = URI(u).path.lowercase()
        return EXT.any { path.endsWith(it) }
    }

    private fun <E : Enum<E>> pick(all: List<E>, v: Any?, none: E): E {
        val s = v as? String ?: return none
        // The trimmed value is matched against enum names, ignoring case. A non-string or unknown
        // value gives none.
        return all.firstOrNull { it.name.equals(s.trim(), true) } ?: none
    }

    /** Одна тема либо null, если запись выключена или негодна. */
    fun theme(o: JSONObject?): FestiveTheme? {
        if (o == null) return null
        // Only a JSON boolean false disables the entry; a missing or different value keeps it.
        if (o.opt("enabled") == false) return null
        val id = (o.opt("id") as? String)?.trim() ?: ""
        val start = o.opt("start") as? String ?: return null
        val end = o.opt("end") as? String ?: return null
        if (id.isEmpty() || !periodOk(start, end)) return null
        // заданная, но негодная картинка отбрасывает всю тему
        val image = o.opt("image").takeUnless { it == null || it == JSONObject.NULL || it == "" }?.let {
            if (it !is String || !imageOk(it)) return null
            it
        }
        val background = (o.opt("background") as? String)?.trim() ?: ""
        if (":" in background || "/" in background) {   // это ссылка: проверяем через imageOk
            if (!imageOk(background)) return null       // ссылка не годится — тема целиком в мусор
        }
        // A background is kept only if it is a WALLS key or passes imageOk. Otherwise the theme
        // goes on without one.
        val validBackground = background.takeIf { it in WALLS || imageOk(it) }
        val particles = pick(Particles.entries, o.opt("particles"), Particles.NONE)
        val garland = pick(Garland.entries, o.opt("garland"), Garland.NONE)
        // A theme must have at least one of particles, garland, image or background to draw.
        if (particles == Particles.NONE && garland == Garland.NONE && image == null
            && validBackground == null) return null             // нечем рисовать — мёртвая запись
        // Entries that are not #RRGGBB strings are skipped, the rest are made opaque, and at most
        // MAX_COLORS are kept.
        val colors = (o.opt("colors") as? JSONArray)?.let { ca ->
            (0 until ca.length()).mapNotNull { (ca.opt(it) as? String)
                ?.takeIf { s -> HEX.matches(s) }
                ?.let { s -> s.substring(1).toInt(16) or 0xFF000000.toInt() } }
                .take(MAX_COLORS)
        } ?: emptyList()
        // Priority is clamped to -1000..1000 and defaults to 0. With no valid colors, the built-in
        // theme with the same id lends its palette, or new_year's if none matches.
        return FestiveTheme(
            id, start, end,
            (o.opt("priority") as? Number)?.toInt()?.coerceIn(-1000, 1000) ?: 0,
            particles, garland,
            colors.ifEmpty {
                (BUILTIN.firstOrNull { it.id == id } ?: BUILTIN.first { it.id == "new_year" }).colors
            },
            image,
            validBackground,
        )
    }

    /** null — манифест не прочитан или в нём нет годных тем, emptyList — все записи выключены. */
    fun parse(json: String?): List<FestiveTheme>? {
        if (json == null) return null
        val root = runCatching {
            // Whitespace and a leading byte-order mark are removed. Any JSON syntax error yields
            // null.
            JSONObject(json.trim().removePrefix("\uFEFF"))
        }.getOrNull() ?: return null
        val arr = root.opt("themes") as? JSONArray ?: return null
        val entries = (0 until minOf(arr.length(), MAX_THEMES)).map { arr.optJSONObject(it) }
        // пустой результат годен, только если все записи выключены
        val allDisabled = entries.all { it?.opt("enabled") == false }
        return entries.mapNotNull { theme(it) }.ifEmpty { if (allDisabled) emptyList() else null }
    }
}
