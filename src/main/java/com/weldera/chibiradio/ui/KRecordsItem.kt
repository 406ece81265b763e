package com.weldera.chibiradio.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.weldera.chibiradio.rec.RecInfo
import com.weldera.chibiradio.rec.Tracks

internal class KRecordsItem(
    private val items: List<Tracks.RecFile>,
    private val screen: KScreen,
    private val model: AppViewModel,
    private val context: Context,
    private val active: State<List<RecInfo>>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val f = items[index]
        // The first record takes the first focus only while no recording is active. The click lambda is
        // remembered per scope, context and file, so recomposition reuses it.
        KItem(
            screen,
            f.uri.toString(),
            f.name,
            sizeText(f.size, model.lang),
            focused = index == 0 && active.value.isEmpty(),
            onClick = remember(this, context, f) {
                KRecordOpenAction(context, f)
            },
        )
    }
}
