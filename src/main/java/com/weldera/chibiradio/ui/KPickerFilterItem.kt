/*
 * A picker text field whose edits go straight into the caller's filter state.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.KPickerFilterItem(screen: KScreen, vm: AppViewModel, filterState: MutableState<String>) {
  // The setter is remembered with no keys, so it keeps writing to the first filterState it saw.
  KField(
    screen = screen,
    id = "filter",
    label = vm.t("kp_filter"),
    value = filterState.value,
    onChange = remember { { v: String -> filterState.value = v } },
  )
}
