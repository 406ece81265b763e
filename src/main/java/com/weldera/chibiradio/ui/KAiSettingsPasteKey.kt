/*
 * Renders a row that stores the clipboard text, trimmed, as the key, then bumps tick.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class KAiSettingsPasteKey(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val context: Context,
    private val tick: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A null clipboard result changes nothing and leaves tick as it is. Otherwise, surrounding
        // whitespace is trimmed, so " abc\n" is stored as "abc".
        KItem(screen, "pastekey", "${vm.t("key")}: ${vm.t("my_paste")}", onClick = {
            clipboardText(context)?.let { vm.secrets.set(it.trim()); tick.intValue += 1 }
        })
    }
}
