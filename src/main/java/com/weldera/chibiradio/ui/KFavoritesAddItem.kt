/*
 * Renders the focused "add" entry of the favorites list; choosing it resets the editing state and
 * sends the keypad to the station editor.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KFavoritesAddItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        KItem(
            screen = screen,
            id = "add",
            title = "+ ${vm.t("my_add")}",
            focused = true,
            onClick = {
                vm.clearProbe(); vm.keypad.editUuid = null
                vm.keypad.go(KScreen.EDIT_STATION)
            },
        )
    }
}
