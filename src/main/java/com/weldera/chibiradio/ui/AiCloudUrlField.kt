/*
 * Renders a text field for the cloud AI address, with uri = true, storing trimmed input in
 * Settings and incrementing a shared tick counter.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

internal class AiCloudUrlField(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val st: Settings,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Whitespace around the address is stripped before it is saved, and every change callback
        // bumps the counter by exactly one.
        KField(screen, "curl", vm.t("address"),
            st.aiCloudUrl, uri = true,
            onChange = {
                st.aiCloudUrl = it.trim()
                tick.intValue = tick.intValue + 1
            })
    }
}
