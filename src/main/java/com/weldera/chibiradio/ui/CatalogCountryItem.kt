/*
 * Renders one catalog list row that shows the current country filter, and sends the keypad to the
 * country picker screen when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.SearchQuery

internal class CatalogCountryItem(
    private val model: AppViewModel,
    private val query: SearchQuery,
    private val screen: KScreen,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // A blank or whitespace-only country code falls back to the cat_any text, so countryName
        // is only ever called with a non-blank code.
        KItem(
            screen, "country",
            model.t("cat_country") + ": " +
                (query.countrycode.takeIf { it.isNotBlank() }?.let { model.countryName(it) } ?: model.t("cat_any")),
            onClick = { model.keypad.go(KScreen.PICK_COUNTRY) },
        )
    }
}
