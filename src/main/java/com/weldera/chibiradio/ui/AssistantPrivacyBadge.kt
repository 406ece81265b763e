/*
 * Wraps PrivacyBadge with 16 dp horizontal padding. It passes on the view model and the
 * openAiSettings callback given to the constructor.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AssistantPrivacyBadge(private val vm: AppViewModel, private val openAiSettings: () -> Unit) {
    @Composable operator fun invoke(item: LazyItemScope) {
        PrivacyBadge(vm, Modifier.padding(horizontal = 16.dp), openAiSettings)
    }
}
