package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station
import kotlinx.coroutines.delay

// After showing a status message, wait then clear it — but only if a newer message
// hasn't replaced it in the meantime.
private suspend fun clearMessageAfterDelay(vm: AppViewModel, msg: String) {
    delay(3500)
    // Compared by text, so a repeated identical message posted within the 3.5 s window is cleared
    // by this earlier timer.
    if (vm.message == msg) vm.message = null
}

// Start a station from a list and jump to the player screen.
private fun playFromAndGoToPlayer(vm: AppViewModel, st: Station, list: List<Station>) {
    vm.playFrom(st, list)
    vm.keypad.go(KScreen.PLAYER)
}
