package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.NetPolicy
import com.weldera.chibiradio.data.Station

// The my-stations section: its title row with an add button, the list of custom stations
// with their logos, names, quality, edit and favourite controls, and a helper that
// reduces a stream URL to its host.
@Composable
fun MyStationsSection(vm: AppViewModel, onEdit: (Station?) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionTitle(vm.t("my_stations"))
        Spacer(Modifier.weight(1f))
        // Passing null to onEdit opens the editor for a new station, while the gear button passes
        // the existing one.
        TextButton(onClick = { onEdit(null) }, modifier = Modifier.focusFrame()) {
            Icon(Ic.plus, null, tint = C.blue)
            Text(vm.t("my_add"), color = C.blue, fontWeight = FontWeight.SemiBold)
        }
    }
    // There is no early return here, so the title row and its add button stay visible even when
    // the list is empty.
    if (vm.custom.isEmpty()) {
        Text(
            vm.t("my_empty"), color = C.muted, fontSize = 12.5.sp,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
    }
    vm.custom.forEach { s ->
        val playing = vm.current?.uuid == s.uuid
        // Tapping a row plays it with the custom list as its context, not with any other station
        // list.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
                .focusFrame(RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(if (playing) C.sel else Color.Transparent)
                .clickable { vm.playFrom(s, vm.custom) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StationLogo(s, 44.dp, vm.logosOn())
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    s.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${NetPolicyHost(s.url)} · ${quality(s, vm.lang)}", color = C.muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = { onEdit(s) }, modifier = Modifier.focusFrame()) {
                Icon(Ic.gear, vm.t("my_edit"), tint = C.muted)
            }
            // The favourite state is looked up by uuid, but the whole station is passed when
            // toggling.
            StarButton(vm.isFavorite(s.uuid)) { vm.toggleFavorite(s) }
        }
    }
}

fun NetPolicyHost(url: String): String = NetPolicy.hostOf(url)
