package com.weldera.chibiradio.ai

import com.weldera.chibiradio.data.SearchQuery

/** Чистое: намерение (Wish) → набор запросов каталога (без сети). */
object CatalogPlanner {

    fun queries(w: Assistant.Wish, httpsOnly: Boolean = false): List<SearchQuery> {
        // A wish with cities but no country is searched as "UA".
        val cc = w.countrycode.uppercase().ifEmpty { if (w.cities.isNotEmpty()) "UA" else "" }
        val order = w.order.ifEmpty { "votes" }
        // An unknown mood adds no tags.
        val moodTags = (Assistant.MOOD_TAGS[w.mood] ?: emptyList()).take(2)
        // теги модели — первыми, теги из настроения — вдогонку
        val tags = (w.tags + moodTags).distinct().take(3)
        val base = SearchQuery(countrycode = cc, language = w.language,
            order = order, limit = 50, httpsOnly = httpsOnly)

        val out = mutableListOf<SearchQuery>()
        tags.forEach { out.add(base.copy(tag = it)) }
        // предпочитаем город, записанный строчной латиницей (a–z и дефис), иначе первый
        val city = w.cities.firstOrNull { c -> c.all { it in 'a'..'z' || it == '-' } } ?: w.cities.firstOrNull()
        if (city != null) {
            // This query reuses the first tag (or none) and sorts by clickcount, not by the wish's
            // order.
            out.add(base.copy(tag = tags.firstOrNull() ?: "", state = city, order = "clickcount"))
        }
        // нет ни тегов, ни города — ищем по слову запроса или широко по стране/языку
        if (tags.isEmpty() && city == null) {
            // Words of one or two characters are ignored.
            val word = w.words.firstOrNull { it.length > 2 }
            if (word != null) out.add(base.copy(name = word))
            else if (cc.isNotEmpty() || w.language.isNotEmpty()) out.add(base)
        }
        // The result holds at most three tag queries plus one city or fallback query. Duplicates
        // are removed.
        return out.distinct().take(4)
    }
}
