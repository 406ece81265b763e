/*
 * Renders one catalog list row that shows the current language filter, and opens the language
 * picker screen when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.SearchQuery

internal class CatalogLanguageItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val query: SearchQuery,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // ifBlank swaps an empty language for the cat_any text, and a set language is shown as
        // stored, without any name lookup.
        KItem(
            screen, "lang",
            model.t("cat_language") + ": " + query.language.ifBlank { model.t("cat_any") },
            onClick = { model.keypad.go(KScreen.PICK_LANGUAGE) },
        )
    }
}
