package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Theme mode: tap switches to the next theme mode. */
@Composable
fun ThemeItem(screen: KScreen, vm: AppViewModel, tick: MutableIntState) {
    // The label key is "theme_" plus the mode's key. next() gives the mode that follows.
    KItem(screen, "theme", vm.t("theme_mode") + ": " + vm.t("theme_" + vm.themeMode.key),
        onClick = { vm.setTheme(vm.themeMode.next()); tick.intValue++ })
}
