/*
 * Renders an editable name field bound to the caller's MutableState. Each edit is written back to
 * that state, which supplies the value shown next.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameFieldItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KField(screen, "name", vm.t("my_name"), name.value, onChange = { name.value = it })
    }
}
