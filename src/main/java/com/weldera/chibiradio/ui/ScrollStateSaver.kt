package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

// Saves the current scroll position when a keypad screen leaves composition.
private class ScrollStateSaver(
    private val vm: AppViewModel,
    private val screen: KScreen,
    private val state: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        // Keyed by screen so each keeps its own position: first visible item index plus its pixel
        // offset.
        vm.keypad.scroll[screen] = state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset
    }
}
