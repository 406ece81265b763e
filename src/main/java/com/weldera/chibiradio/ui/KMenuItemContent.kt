package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class KMenuItemContent(
  private val items: List<KScreen>,
  private val vm: AppViewModel,
  private val keys: List<String>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, i: Int) {
    val item = items[i]
    // keys must be at least as long as items. Labels count from 1, so index 2 shows "3". Only
    // index 0 takes the first focus.
    KItem(
      screen = KScreen.MENU,
      id = item.name,
      title = "${i + 1}  ${vm.t(keys[i])}",
      focused = i == 0,
      onClick = remember(vm, item){KMenuNavigate(vm, item)},
    )
  }
}
