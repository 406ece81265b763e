package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Label for the send button in PreviewDialog.
 *
 * Receives the [AppViewModel] so the text is translated at runtime.
 *
 * Invariants: renders `vm.t("preview_send")` in semi-bold; must be placed inside a [RowScope] slot.
 * Side effects: none.
 */
class PreviewDialogSendLabel(private val vm: AppViewModel) {
    /**
     * Emits the send label.
     */
    @Composable
    fun RowScope.Label() {
        // The key is looked up through vm each time Label composes, so this class never holds any
        // translated text itself.
        Text(vm.t("preview_send"), fontWeight = FontWeight.SemiBold)
    }
}
