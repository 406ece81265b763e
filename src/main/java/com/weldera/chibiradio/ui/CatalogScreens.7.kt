package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun AiLogScreen(vm: AppViewModel, onBack: () -> Unit) {
    val tick = vm.logTick
    // Re-read the log whenever the tick changes; newest entries first
    val items = remember(tick) { vm.aiLog.items().reversed() }
    // Remembered once so each recomposition does not build a new formatter. Locale.US keeps the
    // digits in ASCII whatever the device locale.
    val fmt = remember { SimpleDateFormat("dd.MM HH:mm:ss", Locale.US) }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("ai_log"), onBack, false)
        Text(vm.t("ai_log_note", "n" to vm.cloudToday(), "m" to vm.settings.cloudDailyLimit),
            color = C.muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 16.dp))
        TextButton(onClick = { vm.clearAiLog() }, modifier = Modifier.padding(horizontal = 8.dp).focusFrame()) {
            Text(vm.t("ai_log_clear"), color = C.red)
        }
        // The LazyColumn below is still composed and takes the remaining weight, just with no
        // rows.
        if (items.isEmpty()) Centered(vm.t("ai_log_empty"))
        LazyColumn(Modifier.weight(1f)) {
            items(items) { e ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top) {
                    Text(fmt.format(java.util.Date(e.time)), color = C.muted, fontSize = 11.sp, modifier = Modifier.width(76.dp))
                    // Any kind other than "cloud" or "local" falls back to the muted colour.
                    Text(text = e.kind, color = when (e.kind) { "cloud" -> C.accent; "local" -> C.fg; else -> C.muted }, fontSize = 11.5.sp, fontWeight = FontWeight.W700, modifier = Modifier.width(52.dp))
                    Text(if (e.ok) vm.t("ai_ok") else vm.t("ai_err"), color = if (e.ok) C.green else C.red, fontSize = 11.5.sp, modifier = Modifier.width(30.dp))
                    androidx.compose.material3.Icon(if (e.record) Icons.Filled.Movie else Icons.Filled.MusicNote,
                        null, tint = C.muted, modifier = Modifier.size(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.title, color = C.fg, fontSize = 13.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Split on the last " → " so that a type containing an arrow stays whole,
                        // and skip the 3-character separator. For example, "music → skip" shows
                        // "music" over "skip". With no separator, or one at index 0, the whole
                        // line is the verdict.
                        val idx = e.line.lastIndexOf(" → "); val type = if (idx > 0) e.line.substring(0, idx) else ""; val verdict = if (idx > 0) e.line.substring(idx + 3) else e.line
                        if (type.isNotEmpty()) Text(type, color = C.muted, fontSize = 11.sp)
                        // An empty verdict shows a dash, so the row still has a second line.
                        Text(verdict.ifEmpty { "—" }, color = C.muted, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
