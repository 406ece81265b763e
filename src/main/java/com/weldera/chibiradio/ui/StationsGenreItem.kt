package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item content for the genre list: one line per genre with its station count.
internal class StationsGenreItem(
    private val items: List<Pair<String, Int>>,
    private val lang: String,
    private val genre: String?,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (g, count) = items[index]
        // Label is the lookup of "genre_" plus the genre name, then the count in parentheses, e.g.
        // count 12 ends "(12)".
        val text = "${L.t(lang, "genre_$g")} ($count)"
        GenreLine(
            label = text,
            selected = genre == g,
            onClick = GenreFilterAction(vm, g)
        )
    }
}
