/*
 * Renders the station URL field, storing the entered text trimmed in shared state.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditStationUrlItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val url: MutableState<String>,
) : LazyItemContent {
    /**
     * Trimming on every change means surrounding spaces never reach url, so pasted text with
     * spaces around it is stored without them.
     */
    @Composable
    override fun LazyItemScope.content() {
        // Every edit of the URL drops the previous probe result
        KField(
            screen, "url", model.t("my_url"), url.value, true,
            onChange = { url.value = it.trim(); model.clearProbe() },
        )
    }
}
