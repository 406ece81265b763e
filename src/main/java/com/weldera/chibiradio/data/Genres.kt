package com.weldera.chibiradio.data

import java.util.regex.Pattern

/**
 * Offline genre taxonomy for stations:
 *
 *  - Compiles the synonym regexes once.
 *  - For each station tag, returns the set of canonical genre ids it matches
 *    (possibly more than one; none at all → ["other"]); cached per tag list.
 */
object Genres {

    /** All genre ids in display order. */
    val ALL: List<String> = GENRE_IDS

    // Unicode case folding, plus Unicode character classes (for \b on Cyrillic) where the engine supports them.
    private val FLAGS = try {
        // Probe compile: if the engine rejects UNICODE_CHARACTER_CLASS, the catch keeps only
        // UNICODE_CASE.
        Pattern.compile("\\bа", Pattern.UNICODE_CHARACTER_CLASS); Pattern.UNICODE_CASE or Pattern.UNICODE_CHARACTER_CLASS
    } catch (_: IllegalArgumentException) {
        Pattern.UNICODE_CASE
    }

    // Technical / meta tags to drop.
    private val technical = Pattern.compile(GENRE_TECHNICAL, FLAGS)

    // Genre id → compiled synonym patterns.
    private val compiled: Map<String, List<Pattern>> =
        GENRE_SYNONYMS.mapValues { (_, pats) -> pats.map { Pattern.compile(it, FLAGS) } }

    // Station tag list → resolved genre ids. Plain unbounded map.
    private val cache = HashMap<List<String>, List<String>>()

    /**
     * Synchronized because the shared HashMap is not thread-safe. Keys use list equality, so
     * ["pop","rock"] and ["rock","pop"] get separate entries.
     */
    fun stationGenres(tags: List<String>): List<String> = synchronized(cache) {
        cache.getOrPut(tags) {
            val set = HashSet<String>()
            for (raw in tags) set.addAll(genresOfTag(raw))
            // Output follows ALL, not tag order: ["rock","pop"] gives ["pop","rock"]. "other" also
            // results when every tag is technical or blank.
            if (set.isEmpty()) listOf("other") else ALL.filter { it in set }   // canonical order
        }
    }

    fun genresOfTag(tag: String): Set<String> {
        // Collapses whitespace so "  Hip   Hop " becomes "hip hop" before matching.
        val norm = tag.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (norm.isEmpty() || technical.matcher(norm).find()) return emptySet()
        val hit = LinkedHashMap<String, List<Pattern>>()
        for ((id, pats) in compiled) {
            if (pats.isEmpty()) continue
            // One tag can hit several ids; "disco" matches both dance and retro.
            for (p in pats) if (p.matcher(norm).find()) { hit[id] = pats; break }
        }
        return hit.keys
    }

    /** Station counts per genre id, in canonical order; genres without stations are left out.
     *  Never mutates the input list. */
    fun counts(stations: List<Station>): List<Pair<String, Int>> {
        val c = HashMap<String, Int>()
        for (s in stations) {
            // A station with several genres adds one to each, so the totals can exceed
            // stations.size.
            for (g in stationGenres(s.tags)) c[g] = (c[g] ?: 0) + 1
        }
        val out = ArrayList<Pair<String, Int>>()
        for (g in ALL) {
            val n = c[g] ?: 0
            if (n > 0) out.add(g to n)
        }
        return out
    }

    /** Self-check: true if the known corner cases hold. */
    fun selfCheck(): Boolean =
        genresOfTag("хіп-хоп") == setOf("hiphop") &&
        genresOfTag("поп") == setOf("pop") &&
        genresOfTag("https").isEmpty()
}
