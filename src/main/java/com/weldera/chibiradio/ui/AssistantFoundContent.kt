/*
 * Renders the station at the given index in items as a catalog row, with its reason text and a
 * play action.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Station

internal class AssistantFoundContent(
    private val items: List<Station>,
    private val vm: AppViewModel,
    private val found: List<Station>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. The separate found list is never indexed here; it is
        // only handed on to PlayFromAction.
        val s = items[index]
        CatalogRow(
            vm,
            s,
            reasonText(vm, s),
            PlayFromAction(vm, s, found),
        )
    }
}
