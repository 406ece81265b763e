package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.weldera.chibiradio.data.Station

/**
 * Item content for the catalog screen list: one [CatalogRow] per station.
 */
internal class CatalogScreenItemContent(
    private val items: List<Station>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val st = items[index]
        // A new play action is built per composition, and it reads catResults only when clicked.
        CatalogRow(vm, st, onClick = CatalogRowPlayAction(vm, st))
    }
}
