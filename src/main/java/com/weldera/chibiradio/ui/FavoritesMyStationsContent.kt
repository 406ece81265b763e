/*
 * Shows MyStationsSection as a lazy-list item. When that section reports a station, this stores
 * the station in edit and sets editOpen to true. Both states belong to the caller.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.data.Station

internal class FavoritesMyStationsContent(
    private val vm: AppViewModel,
    private val edit: MutableState<Station?>,
    private val editOpen: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        MyStationsSection(vm) {
            // The chosen station is stored before the open flag is set.
            edit.value = it
            editOpen.value = true
        }
    }
}
