package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Station

// Without a subtitle, the second line shows the station's country and genres.
@Composable
internal fun CatalogRow(vm: AppViewModel, st: Station, sub: String? = null, onClick: () -> Unit) {
    val lang = vm.lang
    // Highlight only the current station while playback is not IDLE, so a selected but stopped
    // station shows no fill.
    val isCurrent = (vm.current?.uuid == st.uuid) && vm.playState != PlayState.IDLE
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
        .focusFrame(RoundedCornerShape(14.dp))
        .clip(RoundedCornerShape(14.dp))
        .background(when {
            isCurrent -> C.sel
            else -> Color.Transparent
        })
        .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        StationLogo(st, 44.dp, vm.logosOn())
        // The weighted column takes the leftover width, keeping the star button at the row's end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(st.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Any non-null sub, even an empty one, replaces the country and genre line. Blank
            // parts are dropped, so country "" with genres "Jazz" gives "Jazz" and no stray
            // separator.
            val line2 = sub
                ?: listOf(st.country, genreNames(st, lang)).filter { it.isNotBlank() }.joinToString(" · ")
            Text(line2, color = C.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // quality + community (votes / clicks)
            val meta = quality(st, lang) +
                if (st.votes + st.clickcount > 0) " · ▲${st.votes} · ${st.clickcount}" else ""
            // Votes and clicks appear once their sum exceeds zero; 3 votes and 0 clicks gives "▲3
            // · 0".
            Text(meta, color = C.muted, fontSize = 11.5.sp, maxLines = 1)
        }
        StarButton(vm.isFavorite(st.uuid)) { vm.toggleFavorite(st) }
    }
}
