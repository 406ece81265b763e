/*
 * Renders an editable field for the daily cloud limit. Each edit writes the parsed number into the
 * shared Settings and then increments tick.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class KAiSettingsCloudLimit(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val st: Settings,
    private val tick: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Non-digit characters are dropped before parsing.
        KField(screen, "limit", vm.t("cloud_limit"), st.cloudDailyLimit.toString()) { v ->
            v.filter { it.isDigit() }.toIntOrNull()?.let { st.cloudDailyLimit = it }
            // Runs even when parsing fails. For example, "12a3" filters to "123" and stores 123,
            // while "abc" or a number too large for Int leaves the limit unchanged but still bumps
            // tick.
            tick.intValue += 1
        }
    }
}
