/*
 * Renders a preview row. Tapping it only sets previewOpen to true, and this row never sets it back
 * to false.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class KAiSettingsPreviewButton(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val previewOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        KItem(screen, "preview", vm.t("preview_btn"), onClick = { previewOpen.value = true })
    }
}
