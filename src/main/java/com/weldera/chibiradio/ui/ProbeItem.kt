/*
 * Wraps ProbeText as a list item, passing the URL text read from the shared state on each
 * recomposition.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProbeItem(
    private val vm: AppViewModel,
    private val url: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProbeText(vm, url.value)
    }
}
