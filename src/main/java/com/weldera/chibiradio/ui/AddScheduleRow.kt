/*
 * Renders one lazy-list item as a clickable card row. Tapping it only sets the shared addOpen
 * state to true; whatever observes that state decides what opens.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddScheduleRow(
    private val vm: AppViewModel,
    private val addOpen: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CardRow(
            Ic.plus,
            C.blue,
            vm.t("add_schedule"),
            onClick = { addOpen.value = true },
        ) {}
    }
}
