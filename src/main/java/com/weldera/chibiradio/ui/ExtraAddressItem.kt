/*
 * Edits the extra AI address in settings through a KField with uri set; the entered text is
 * trimmed before it is stored, and then tick is incremented.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

class ExtraAddressItem(private val screen: KScreen, private val vm: AppViewModel, private val st: Settings, private val tick: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
        KField(screen, "extra", vm.t("extra_addr"), st.aiExtraUrl, uri = true) { st.aiExtraUrl = it.trim(); tick.intValue++ }
    }
}
