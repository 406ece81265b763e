/*
 * Wraps the CatStatus composable as a lazy list row so the catalog status can sit among the other
 * catalog rows.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogStatusItem(
    private val model: AppViewModel,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        CatStatus(model)
    }
}
