/*
 * Shows a muted text line with today's cloud usage measured against the daily limit.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Settings

class KAiSettingsTodayUsage(
    private val vm: AppViewModel,
    private val st: Settings
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The template gets n from vm.cloudToday() and m from st.cloudDailyLimit, so usage 3 with
        // limit 20 passes n=3 and m=20. Both are re-read on every recomposition.
        Text(
            vm.t("cloud_today", "n" to vm.cloudToday(), "m" to st.cloudDailyLimit),
            color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(6.dp)
        )
    }
}
