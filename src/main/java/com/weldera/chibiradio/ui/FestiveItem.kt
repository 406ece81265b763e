package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Festive setting: tap toggles it on or off. */
@Composable
fun FestiveItem(screen: KScreen, vm: AppViewModel, tick: MutableIntState) {
    // The state lives on vm. setFestive receives the negated value, then tick is bumped.
    KItem(screen, "festive", vm.t("festive_setting") + ": " + onOff(vm, vm.festiveOn),
        onClick = { vm.setFestive(!vm.festiveOn); tick.intValue++ })
}
