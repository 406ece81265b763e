/*
 * Renders the all-genres row, selected while no genre is set; tapping it clears the filter and
 * closes the genre sheet.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AllGenresItem(private val lang: String?, private val genre: String?, private val vm: AppViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() = GenreLine(L.t(lang ?: L.systemLang(), "all_genres"), genre == null) { vm.genreFilter = null; vm.genreSheet = false }
}
