/*
 * Renders one row of the AI diagnostics log as a callable that a lazy list invokes with an item
 * scope and an index. The row reads the entry at that index from the list it was built with, so
 * the index must stay within that list's bounds.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldera.chibiradio.ai.AIError
import com.weldera.chibiradio.ai.AiLogEntry

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Item content for the AI diagnostics log: time, origin, provider and purpose,
 * request/response sizes with an optional error, and the logged text if any.
 * Cloud entries get an amber background.
 */
internal class AiLogItemContent(
    private val items: List<AiLogEntry>,
    private val fmt: SimpleDateFormat,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Padding is applied both before and after the background: the row gets an outer margin of
        // 16 by 3 dp and an inner inset of 8 dp. The no-op click comes after the clip, so the
        // clickable area matches the rounded card.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 3.dp)
                .focusFrame()
                .clip(RoundedCornerShape(10.dp))
                .background(if (e.cloud) C.amber.copy(alpha = .35f) else C.card)
                .clickable(onClick = AiLogNoOpClick)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(
                fmt.format(Date(e.timeMs)) +
                    " · " + (if (e.cloud) "☁ " else "🏠 ") + e.provider + " · " + e.purpose,
                color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The error part is appended only when the entry is not ok. The entry's raw error is
            // wrapped in AIError before the view model formats it.
            Text(
                vm.t("ai_log_sizes", "q" to e.reqChars, "r" to e.respChars) +
                    (if (!e.ok) " · " + vm.errorText(AIError(e.error)) else ""),
                color = C.muted, fontSize = 12.sp)
            // Entries with empty text get no third line, so such rows are two lines tall.
            if (e.text.isNotEmpty()) {
                Text("“" + e.text + "”", color = C.muted, fontSize = 12.sp)
            }
        }
    }
}
