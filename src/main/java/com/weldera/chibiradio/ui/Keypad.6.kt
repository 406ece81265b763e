package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Station

fun kSub(vm: AppViewModel, st: Station): String {
    val parts = mutableListOf<String>()
    if (st.countrycode.isNotBlank()) parts += st.countrycode
    // Only the first genre is shown.
    if (st.genres.isNotEmpty()) parts += st.genres.take(1).joinToString { vm.t("genre_$it") }
    if (st.bitrate > 0) parts += "${st.bitrate} ${vm.t("kbps")}"
    // Blank or zero fields are dropped, so there is never a stray separator. A station with no
    // country, genre or bitrate yields "".
    return parts.joinToString(" \u00B7 ")
}

/** Lista de emisoras. */
fun LazyListScope.kStations(
    vm: AppViewModel, screen: KScreen, list: List<Station>,
    firstFocus: Boolean = true, sub: (Station) -> String = { kSub(vm, it) }
) {
    // Keys join the screen name and uuid, so the same station can appear on several screens. A
    // uuid repeated within one list would give duplicate keys, which LazyColumn rejects.
    itemsIndexed(list, key = { _, st -> screen.name + st.uuid }) { idx, st ->
        val active = vm.current?.uuid == st.uuid && vm.playState != PlayState.IDLE
        KItem(screen, st.uuid,
            (if (active) "\u25B6 " else "") + st.name, sub(st), firstFocus && idx == 0, active
        ) { kStationAction(vm, st, list) }
    }
}

/** Una línea resumiendo qué hay en el mini-reproductor; al pulsarla abre el reproductor. */
@Composable
fun KMiniLine(vm: AppViewModel) {
    // Nothing is drawn until a station is loaded.
    val st = vm.current ?: return
    val st2 = statusText(vm)
    Text(
        st2 + ": " + st.name + (if (vm.title.isNotBlank()) " \u2014 " + vm.title else ""),
        Modifier.fillMaxWidth().background(C.navy2)
            .clickable { vm.keypad.go(KScreen.PLAYER) }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color.White, fontSize = 14.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

/** Menú principal. */
@Composable
fun KMenu(vm: AppViewModel) {
    val labels = listOf("stations", "catalog", "favorites", "records", "assistant", "settings")
    val entries = KeypadKeys.MENU_ORDER
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        KTitle("ChibiRadio")
        val lstate = rememberKList(vm, KScreen.MENU)
        LazyColumn(Modifier.weight(1f), state = lstate) {
            itemsIndexed(entries) { idx, key ->
                val isFav = key == "favorites"
                // labels is read by position, so it must follow the order of MENU_ORDER. A seventh
                // entry would go past its end.
                val title = vm.t(labels[idx]).uppercase()
                val sub = when {
                    isFav && vm.favorites.isNotEmpty() -> vm.favorites.take(2).joinToString { it.name }
                    key == "records" -> "${RecordingsStore.list(vm.ctx).size} ${vm.t("recordings").lowercase()}"
                    else -> ""
                }
                // For settings, the server name wins. The sync state shows only when it is blank.
                val subShown = if (key == "settings")
                    vm.serverName.ifBlank { if (vm.syncCode.isBlank()) vm.t("sync_off") else vm.t("sync_on") }
                    else sub
                KItem(KScreen.MENU, key, title, subShown, idx == 0) { vm.openMenu(key) }
            }
            if (vm.current != null) item { KMenuCurrent(vm) }
        }
    }
}
