/*
 * Shows the stations screen: a title with the home country, a status line for the catalog state,
 * then a keypad-jumpable list of stations whose rows start playback and open the player. KJumpList
 * tracks which row has focus and which row a jump targets. When the keypad's jump value changes,
 * it asks T9.jump for a match starting from the focused row, scrolls there and focuses that row
 * through one shared FocusRequester.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.T9
import kotlinx.coroutines.delay

// -- STATIONS -----------------------------------------------------------------------------

@Composable
fun KStations(vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        KTitle("${vm.t("stations")} · ${vm.settings.homeCountry}")
        // Cached catalogs show the saved time, and the loading text appears only while no stations
        // are listed yet; other states add no line.
        when (vm.catalog) {
            Catalog.OFFLINE_CACHE -> Text(vm.t("offline_cache", "t" to vm.savedAtText()),
                color = C.warn, fontSize = 14.sp, modifier = Modifier.padding(4.dp))
            Catalog.OFFLINE_EMPTY -> Text(vm.t("cat_offline"), color = C.warn,
                fontSize = 14.sp, modifier = Modifier.padding(4.dp))
            Catalog.LOADING -> if (vm.stations.isEmpty()) {
                Text(vm.t("loading"), color = C.muted, fontSize = 14.sp,
                    modifier = Modifier.padding(4.dp))
            }
            else -> {}
        }
        // Names are mapped from vm.stations in order, so row index i always refers to
        // vm.stations[i].
        KJumpList(vm, KScreen.STATIONS, vm.stations.map { it.name }) { i, focus ->
            val st = vm.stations[i]
            KItem(KScreen.STATIONS, st.uuid, st.name, kSub(vm, st), i == 0,
                requester = focus) {
                // The chosen station is passed together with the full station list.
                vm.playFrom(st, vm.stations)
                vm.keypad.go(KScreen.PLAYER)
            }
        }
    }
}

/** List whose rows can be reached by T9 jumps: a keypad jump scrolls to the matching name and
 *  focuses its row. */
@Composable
fun KJumpList(vm: AppViewModel, screen: KScreen, names: List<String>,
              extra: (LazyListScope.() -> Unit)? = null,
              row: @Composable (Int, FocusRequester) -> Unit) {
    val state = rememberKList(vm, screen)
    // -1 means no row has had focus yet; this value is the start point handed to T9.jump.
    var focusedIdx by remember { mutableIntStateOf(-1) }
    // Index of the row that receives req; -1 means no row does.
    var target by remember { mutableIntStateOf(-1) }
    val req = remember { FocusRequester() }
    // When extra content is given, list positions shift by one, so a jump to row 3 scrolls to item
    // 4.
    val offset = if (extra != null) 1 else 0
    val jump = vm.keypad.jump
    // Restarts whenever the jump value changes; only the first part of the jump is used for
    // matching.
    LaunchedEffect(jump) {
        vm.keypad.jump?.let { j ->
            val idx = T9.jump(names, j.first, focusedIdx)
            if (idx != null) {
                target = idx
                state.scrollToItem(idx + offset)
                // Give the row time to compose before focusing it.
                delay(60)
                // A failed focus request, e.g. when the row is not attached yet, is caught so it
                // cannot end the effect with an exception.
                runCatching { req.requestFocus() }
            }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(), state = state) {
        extra?.invoke(this)
        items(names.size) { i ->
            Box(Modifier.onFocusChanged { if (it.hasFocus) focusedIdx = i }) {
                // Only the jump target is bound to req; every other row gets the default
                // requester.
                row(i, if (i == target) req else FocusRequester.Default)
            }
        }
    }
}
