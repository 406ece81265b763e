package com.weldera.chibiradio.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.weldera.chibiradio.rec.Tracks

private class KRecordsItem(
    private val items: List<Tracks.RecFile>,
    private val screen: KScreen,
    private val model: AppViewModel,
    private val context: Context,
    private val active: State<List<RecEntry>>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val f = items[index]
        // The first record is highlighted only while no recording is active. The click lambda is
        // remembered per scope, context and file, so recomposition reuses it.
        KItem(
            screen,
            f.uri.toString(),
            f.name,
            sizeText(f.size, model.lang),
            highlight = index == 0 && active.value.isEmpty(),
            onActivate = remember(this, context, f) {
                { recordClick(this, context, f) }
            },
        )
    }
}
