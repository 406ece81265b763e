/*
 * Renders a full-width text button as a lazy list item; clicking it asks the view model to load
 * the next catalog page, and the item scope is not used.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Item content for the "load more" button that loads the next catalog page.
 */
internal class CatalogNextPageItem(
    private val vm: AppViewModel,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(
            modifier = Modifier.fillMaxWidth().focusFrame(),
            onClick = { vm.catNextPage() }) {
            // The label comes from the view model's text lookup under the cat_more key.
            Text(vm.t("cat_more"), color = C.blue, fontWeight = FontWeight.SemiBold)
        }
    }
}
