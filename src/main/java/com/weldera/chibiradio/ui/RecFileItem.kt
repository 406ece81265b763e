package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.rec.Tracks

class RecFileItem(
    private val items: List<Tracks.RecFile>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must index this same items list; a different list gives the wrong file or throws.
        val f = items[i]
        RecFileRow(vm, f)
    }
}
