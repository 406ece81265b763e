/*
 * Renders an editable tags field bound to the caller's MutableState. Each edit is written back
 * there, and that state supplies the value shown.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TagsFieldItem(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val tags: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KField(screen, "tags", vm.t("my_tags"), tags.value, onChange = { tags.value = it })
    }
}
