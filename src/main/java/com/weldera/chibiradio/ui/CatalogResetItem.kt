/*
 * Renders the catalog reset row, which clears the typed name and the model's catalog filter
 * together.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogResetItem(
    private val screen: KScreen,
    private val model: AppViewModel,
    private val name: MutableState<String>,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.content() {
        // The typed name lives in its own state passed in from outside, so it is blanked here as
        // well as calling resetCat.
        KItem(
            screen, "reset", model.t("cat_reset"),
            onClick = {
                name.value = ""
                model.resetCat()
            },
        )
    }
}
