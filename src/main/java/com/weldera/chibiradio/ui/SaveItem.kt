/*
 * Renders a save row that sends the name, URL and tags states to vm.saveCustom and reports the
 * outcome through vm.message.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.data.Station

internal class SaveItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val old: Station?,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val tags: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KItem(screen, "save", vm.t("my_save"), onClick = {
            if (vm.saveCustom(old?.uuid, name.value, url.value, tags.value, "")) {
                vm.message = vm.t("my_saved")
                // Only a successful save leaves the screen. On failure the screen stays and shows
                // the bad-URL text.
                vm.keypad.back()
            } else vm.message = vm.t("my_bad_url")
        })
    }
}
