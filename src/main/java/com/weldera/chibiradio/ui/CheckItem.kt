/*
 * Renders a list row that passes the current URL text to vm.checkUrl when clicked.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CheckItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val url: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KItem(
            screen,
            "check",
            if (vm.probing) vm.t("my_checking") else vm.t("my_check"),
            onClick = { vm.checkUrl(url.value) })
    }
}
