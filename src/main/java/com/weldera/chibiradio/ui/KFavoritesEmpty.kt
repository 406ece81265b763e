/*
 * Shows the translated fav_empty text as a muted 14sp line inside a lazy list item, for when the
 * favorites list has nothing to show.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class KFavoritesEmpty(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            vm.t("fav_empty"),
            modifier = Modifier.padding(6.dp),
            color = C.muted,
            fontSize = 14.sp,
        )
    }
}
