package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.weldera.chibiradio.data.Facet

@Composable
fun LazyItemScope.KPickerAnyItem(screen: KScreen, vm: AppViewModel, selected: String, onPick: (Facet?) -> Unit) {
  // onPick receives null for "any". The entry shows as selected while selected is blank or whitespace.
  KItem(
    screen = screen,
    id = "any",
    title = vm.t("cat_any"),
    focused = true,
    selected = selected.isBlank(),
    onClick = remember(onPick) { { onPick(null) } },
  )
}
