package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Facet
import com.weldera.chibiradio.data.GenreTags
import com.weldera.chibiradio.data.Genres

/**
 * Defaults to false. When true, unselected keypad rows draw their card colour at 0.58 alpha
 * instead of fully opaque.
 */
private val LocalFestive = staticCompositionLocalOf { false }

fun genreFacets(vm: AppViewModel): List<Facet> {
    val curated = Genres.ALL
        .filter { GenreTags.tagFor(it).isNotEmpty() }
        .map { Facet(vm.t("genre_$it"), GenreTags.tagFor(it), 0) }
    // Skips any tag whose name equals one of GenreTags.TAG's values, so it is not listed again
    // under its own name. Discovered tags keep their real count, while curated facets use 0.
    // Curated facets always come first.
    val discovered = vm.tags.filter { t -> GenreTags.TAG.values.none { it == t.name } }
        .map { Facet(it.name, it.name, it.count) }
    return curated + discovered
}

@Composable
fun KTitle(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(C.navyTop).padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One keypad row. [requester], when given, is attached to the row; the focus memory
 * is keyed by the screen name and [id]. The title takes at most two lines.
 */
@Composable
fun KItem(
    screen: KScreen,
    id: String,
    title: String,
    subtitle: String? = null,
    focused: Boolean = false,
    selected: Boolean = false,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // This padding sits outside the background and click area, so neighbouring rows keep an
    // untappable gap. The 40dp minimum height includes the inner padding.
    val base = Modifier
        .fillMaxWidth()
        .padding(horizontal = 4.dp, vertical = 2.dp).heightIn(min = 40.dp)
    val p = base.let { if (requester != null) it.focusRequester(requester) else it }
        .focusMemory(screen.name, id, focused)
        .focusFrame(RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
        .background(if (selected) C.sel else if (LocalFestive.current) C.card.copy(alpha = 0.58f) else C.card)
        .clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 5.dp)
    Column(modifier = p, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null or blank subtitle adds no second line.
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = C.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
