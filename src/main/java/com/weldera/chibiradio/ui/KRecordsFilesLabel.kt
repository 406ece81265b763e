/*
 * Bold, muted section heading with the translated files label, padded 6 dp on all sides.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun KRecordsFilesLabel(vm: AppViewModel) {
    // Only the bold weight differs from the personal-recordings heading.
    Text(
        vm.t("files"), color = C.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(6.dp),
    )
}
