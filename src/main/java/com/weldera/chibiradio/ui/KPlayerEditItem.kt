/*
 * A player menu entry that opens the station editor for the shown station.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.weldera.chibiradio.data.Station

@Composable
fun LazyItemScope.KPlayerEditItem(screen: KScreen, vm: AppViewModel, st: Station) {
  KItem(
    screen = screen,
    id = "edit",
    title = vm.t("my_edit"),
    onClick = remember(vm, st) {
      {
        // This is set before go(), so the station uuid is already in place when the edit screen is
        // shown.
        vm.keypad.editUuid = st.uuid
        vm.clearProbe()
        vm.keypad.go(KScreen.EDIT_STATION)
      }
    },
  )
}
