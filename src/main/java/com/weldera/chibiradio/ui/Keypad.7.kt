package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Facet

// Facet picker: a filter field, an optional "any" entry and the filtered facets in a jump list.
@Composable
fun KPicker(
    vm: AppViewModel,
    titleKey: String,
    all: List<Facet>,
    selected: String,
    keyOf: (Facet) -> String,
    allowAny: Boolean = true,
    onPick: (Facet) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so facets load once each time the picker enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadFacets() }
    // case-insensitive name filter; a blank query shows every facet
    val shown = remember(all, query) {
        // A whitespace-only query counts as blank; otherwise the trimmed query is matched anywhere
        // in the name, e.g. " roc " finds "Rock".
        all.filter { query.isBlank() || it.name.lowercase().contains(query.trim().lowercase()) }
    }
    val screen = vm.keypad.top
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t(titleKey))
        // Checks the full list, not the filtered one, so a query matching nothing shows an empty
        // list without this message.
        if (all.isEmpty()) {
            Text(
                vm.t(if (vm.facetsOffline) "cat_offline" else "loading"),
                Modifier.padding(4.dp),
                color = C.muted,
                fontSize = 14.sp,
            )
        }
        KJumpList(vm, screen, shown.map { it.name }, {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(vm.t("search")) },
                    singleLine = true,
                )
            }
            if (allowAny) {
                item {
                    // The "any" entry picks a facet with an empty name and shows as selected when
                    // nothing is selected.
                    KItem(screen, "", vm.t("any"), null, false, selected.isEmpty(),
                        remember { FocusRequester() }) { onPick(Facet(name = "", count = 0)) }
                }
            }
        }) { i, requester ->
            val f = shown[i]
            KItem(
                screen,
                keyOf(f),
                f.name,
                if (f.count > 0) vm.t("cat_n", "n" to f.count) else null,
                !allowAny && i == 0,
                keyOf(f).equals(selected, ignoreCase = true),
                requester,
            ) { onPick(f) }
        }
    }
}
