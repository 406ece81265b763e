/*
 * Renders the catalog row that asks the model for the next page of results through catNextPage
 * when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogMoreItem(
    private val screen: KScreen,
    private val model: AppViewModel,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        KItem(screen, "more", model.t("cat_more"), onClick = { model.catNextPage() })
    }
}
