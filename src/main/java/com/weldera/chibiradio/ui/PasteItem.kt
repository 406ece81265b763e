/*
 * Renders a row that copies clipboard text into the shared URL state with surrounding whitespace
 * trimmed, and clears any earlier probe result.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasteItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val ctx: Context,
    private val url: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KItem(screen, "paste", vm.t("my_paste"), onClick = {
            clipboardText(ctx)?.let {
                url.value = it.trim()
                vm.clearProbe()
            }
        })
    }
}
