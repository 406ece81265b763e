package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Facet

/**
 * Bottom sheet to pick a facet. When allowed, a first row picks no facet.
 * Dismissing the sheet picks the facet whose key matches the current selection.
 */
@Composable
fun FacetSheet(
    vm: AppViewModel, title: String, all: List<Facet>, selected: String,
    keyOf: (Facet) -> String, allowAny: Boolean = true, onPick: (Facet?) -> Unit,
) {
    var filter by remember { mutableStateOf("") }
    val shown = remember(all, filter) {
        all.filter {
            // Only the name is matched, ignoring case and surrounding spaces; a blank filter keeps
            // every facet.
            filter.isBlank() || it.name.lowercase().contains(filter.trim().lowercase())
        }
    }
    // Dismissing searches the full list, not the filtered one, ignoring case; when nothing
    // matches, as with an empty or "-" selection, this reports null, the same as the no-facet row.
    ModalBottomSheet(onDismissRequest = { onPick(all.firstOrNull { k -> keyOf(k).equals(selected, true) }) }, containerColor = C.card,
                     sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text(title, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
             modifier = Modifier.padding(start = 20.dp, bottom = 8.dp))
        SearchField(filter, vm.t("kp_filter"), { filter = it }, null)
        if (all.isEmpty()) Centered(vm.t(if (vm.facetsOffline) "cat_offline" else "loading"))
        LazyColumn(modifier = Modifier.padding(top = 6.dp, bottom = 24.dp)) {
            if (allowAny) item {
                // An empty or "-" selection counts as no facet.
                LevelRow(null, C.text, if (selected.isEmpty() || selected == "-") ACCENT else C.textTer) { onPick(null) }
                HorizontalDivider(color = C.stroke)
            }
            // Joining key and name keeps item keys distinct when two facets share a key.
            items(shown, key = { "f${keyOf(it)}${it.name}" }) { f ->
                LevelRow(f, C.text, if (keyOf(f).equals(selected, true)) ACCENT else C.textTer) { onPick(f) }
            }
        }
    }
}
