/*
 * Renders one catalog list row that shows the current genre tag, and opens the genre picker screen
 * when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.SearchQuery

internal class CatalogGenreItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val query: SearchQuery,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // Unlike the country and language rows, this row does no blank check of its own, and
        // query.tag goes straight to tagLabel.
        KItem(
            screen, "genre",
            model.t("cat_genre") + ": " + tagLabel(model, query.tag),
            onClick = { model.keypad.go(KScreen.PICK_GENRE) },
        )
    }
}
