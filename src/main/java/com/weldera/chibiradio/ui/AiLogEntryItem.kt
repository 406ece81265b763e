/*
 * Renders the AI log entry at a given index of a mixed item list as a row showing its time,
 * provider, sizes and any error.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.ai.AiLogEntry
import java.text.SimpleDateFormat
import java.util.Date

internal class AiLogEntryItem(
    private val items: List<Any>,
    private val screen: KScreen,
    private val fmt: SimpleDateFormat,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Callers must pass only indices whose item is an AiLogEntry, or the cast throws
        // ClassCastException.
        val e = items[i] as AiLogEntry
        // Example: a failed cloud entry from provider p gets the title "<time> · cloud p", and its
        // subtitle gets " · " plus the error. The key "e$i" follows the index.
        KItem(
            screen, "e$i",
            title = fmt.format(Date(e.timeMs)) + " · " +
                    (if (e.cloud) "cloud " else "") + e.provider,
            subtitle = vm.t("ai_log_sizes", "q" to e.reqChars, "r" to e.respChars) +
                    (if (!e.ok) " · " + e.error else ""),
            onClick = AiLogEntryNoOp
        )
    }
}
