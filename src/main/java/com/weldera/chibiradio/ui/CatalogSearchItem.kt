/*
 * Renders the catalog search row, which applies the typed name as the name filter when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.data.SearchQuery

internal class CatalogSearchItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val query: SearchQuery,
    private val name: MutableState<String>,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // This copies the query given at construction, while the name field's onDone copies
        // model.catQuery; both replace name with the text currently typed.
        KItem(
            screen, "go", "🔍 " + model.t("cat_search"),
            onClick = { model.setCatFilter(query.copy(name = name.value)) },
        )
    }
}
