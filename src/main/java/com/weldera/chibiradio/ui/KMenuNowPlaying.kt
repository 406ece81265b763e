/*
 * Builds the MENU entry that opens the player, titled with a play symbol and the translated now
 * text.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KMenuNowPlaying(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope): Unit = KItem(
        screen = KScreen.MENU,
        id = "player",
        title = "\u25b6 ${vm.t("now")}",
        subtitle = vm.current?.name,
        onClick = {
            vm.keypad.go(KScreen.PLAYER)
        },
    )
}
