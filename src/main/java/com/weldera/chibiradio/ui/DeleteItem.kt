/*
 * Renders a two-press delete row for a saved station. The caller owns the confirmDelete flag that
 * drives both the label and the click handler, so the label changes after the first press.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.data.Station

internal class DeleteItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val old: Station,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KItem(
            screen,
            "delete",
            if (confirmDelete.value) vm.t("my_delete_confirm") else vm.t("delete"),
            onClick = {
                // First press asks for confirmation, the second one deletes
                if (confirmDelete.value) {
                    // The second press deletes by old.uuid and then steps the keypad back off this
                    // screen.
                    vm.deleteCustom(old.uuid)
                    vm.keypad.back()
                } else confirmDelete.value = true
            })
    }
}
