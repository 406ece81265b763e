/*
 * Renders a row that deletes the stored key through vm.secrets and then increments tick.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class KAiSettingsDeleteKey(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val tick: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A single tap deletes the key, with no confirmation step.
        KItem(screen, "delkey", vm.t("delete_key"), onClick = {
            vm.secrets.delete(); tick.intValue += 1
        })
    }
}
