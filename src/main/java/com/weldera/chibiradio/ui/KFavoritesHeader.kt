/*
 * Shows the translated my_stations text as a bold, muted 14sp heading inside a lazy list item,
 * matching the padding and colour of the other favorites labels.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class KFavoritesHeader(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            vm.t("my_stations"),
            modifier = Modifier.padding(6.dp),
            color = C.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
