/*
 * Muted 14 sp section heading with the translated personal-recordings label, padded 6 dp; same
 * style as the files heading but not bold.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun KRecordsPersonalLabel(vm: AppViewModel) {
    Text(vm.t("rec_personal"), color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(6.dp))
}
