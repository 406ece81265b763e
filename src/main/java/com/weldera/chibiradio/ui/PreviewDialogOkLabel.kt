package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label for the second button in PreviewDialog.
 *
 * Renders `vm.t("ai_no_ai")` when [onSend] is non-null, else "OK".
 *
 * Invariants: must be placed inside a [RowScope] slot.
 * Side effects: none.
 */
class PreviewDialogOkLabel(private val onSend: (() -> Unit)?, private val vm: AppViewModel) {
    /**
     * Emits the conditional label.
     */
    @Composable
    fun RowScope.Label() {
        // onSend is only checked for null and never called here; when null, the literal "OK" is
        // shown without going through vm.t.
        Text(if (onSend != null) vm.t("ai_no_ai") else "OK")
    }
}
