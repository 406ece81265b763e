package com.weldera.chibiradio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldera.chibiradio.ai.hostOf

// AI consent dialog: confirm is enabled only once the consent box is ticked.
@Composable
fun ConsentDialog(vm: AppViewModel, onDone: (consented: Boolean) -> Unit) {
    // Remember the tick state.
    var tick by remember { mutableStateOf(false) }
    // Show the dialog.
    AlertDialog(
        onDismissRequest = { onDone(false) },
        title = { Text(vm.t("consent_title"), color = C.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = gap8) {
                // Cloud host shown inside the consent text; a dash when unknown.
                val host = hostOf(vm.settings.aiCloudUrl).ifEmpty { "\u2014" }
                // The host goes in under the key "h", so the consent_text string must use that
                // name to show it. An empty host becomes a dash so the sentence never has a blank
                // gap.
                Text(vm.t("consent_text", "h" to host), color = C.text, fontSize = 13.sp)
                // Tick row: tapping anywhere on the row toggles the checkbox.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).focusFrame().clickable { tick = !tick }.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The box writes back the value it reports instead of flipping tick, so a tap
                    // on the box and a tap on the row stay in step. The confirm button can only be
                    // pressed while tick is true, so onDone(tick) passes true there.
                    Checkbox(checked = tick, onCheckedChange = { tick = it })
                    Text(vm.t("consent_tick"), color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            // Disabled until ticked.
            TextButton(modifier = Modifier.focusFrame(), enabled = tick, onClick = { onDone(tick) }) {
                Text(vm.t("consent_tick"), color = C.red, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(modifier = Modifier.focusFrame(), onClick = { onDone(false) }) { Text(vm.t("cancel"), color = C.text) }
        },
        containerColor = C.card,
    )
}
