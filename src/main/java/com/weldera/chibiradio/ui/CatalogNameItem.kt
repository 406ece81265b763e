/*
 * Renders the catalog name text field, backed by a name state that is shared with the search and
 * reset rows.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogNameItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val name: MutableState<String>,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // Typing only updates the shared name state, and the filter is applied on done by copying
        // model.catQuery as it is at that moment with the new name.
        KField(
            screen, "name", model.t("cat_name"), name.value,
            onDone = { model.setCatFilter(model.catQuery.copy(name = name.value)) },
            onChange = { name.value = it },
        )
    }
}
