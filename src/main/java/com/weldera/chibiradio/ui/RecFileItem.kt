/*
 * Lays out one saved recording in a lazy list. RecFileItem is the indexed item lambda: it picks
 * items[i] and hands that file to RecFileRow. RecFileRow shows the file's name, its date and its
 * size, then two buttons. Listen delegates to KRecordOpenAction with the current Context, and
 * split calls vm.split on the file.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.rec.Tracks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The list is captured at construction, so an index outside it throws instead of rendering an
 * empty row.
 */
class RecFileItem(
    private val items: List<Tracks.RecFile>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        RecFileRow(vm, f)
    }
}

/** One saved recording: name, date and size; listen opens it in a player app, split cuts it into tracks. */
@Composable
fun RecFileRow(vm: AppViewModel, f: Tracks.RecFile) {
    // The Context is read here, during composition, because the listen action runs later outside
    // composition and needs it already captured.
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp)).background(C.card)
        .border(1.dp, C.line, RoundedCornerShape(12.dp)).padding(12.dp)) {
        // Long names are cut after two lines with an ellipsis, so every card keeps a bounded
        // height.
        Text(f.name, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
             maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The fixed dd.MM.yyyy HH:mm pattern with Locale.US keeps the digits and layout the same
        // on every device locale, with a 24-hour clock. SimpleDateFormat uses the device's default
        // time zone. The size text depends on vm.lang.
        Text(SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(f.dateMs)) + " · " + sizeText(f.size, vm.lang),
             color = C.muted, fontSize = 12.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Gap8) {
            SmallButton(vm.t("listen"), KRecordOpenAction(ctx, f))
            SmallButton(vm.t("split")) { vm.split(f) }
        }
    }
}
