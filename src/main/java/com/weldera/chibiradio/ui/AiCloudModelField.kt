/*
 * Renders a text field for the cloud AI model setting, storing trimmed input in Settings and
 * incrementing a shared tick counter after each edit.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

internal class AiCloudModelField(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val st: Settings,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Input is trimmed before it is saved, so "  abc " is stored as "abc"; the counter rises
        // by one per change callback.
        KField(screen, "cmodel", vm.t("model"),
            st.aiCloudModel,
            onChange = {
                st.aiCloudModel = it.trim()
                tick.intValue = tick.intValue + 1
            })
    }
}
