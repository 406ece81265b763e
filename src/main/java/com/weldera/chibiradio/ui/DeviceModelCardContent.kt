/*
 * Shows the on-device model card, made of three parts. The first is a note with the model's size,
 * license and free storage, the second is a status note, and the third is a toggle for downloading
 * over mobile data. The download state is collected as Compose state, so the status note
 * recomposes whenever that state changes. The caller-owned tick counter keys the remembered
 * free-storage figure, and the toggle bumps tick after saving the setting.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DeviceModelCardContent(
    private val vm: AppViewModel,
    private val tick: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // What the download worker reports to LocalLlm.download, and what lies on disk.
        val d by vm.llm.download.collectAsState()
        val m = vm.llmModel
        val pad = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        // The free-storage value is recomputed only when tick.intValue changes; otherwise it keeps
        // the value it had when first read.
        Note(vm.t("dev_model_sub", "s" to m.sizeMb, "l" to m.license, "f" to remember(tick.intValue) { vm.deviceProfile().freeStorageMb }), pad)
        // Branch order sets the priority: an error code beats an active download, which beats the
        // installed check. "checksum" gets its own message, while any other non-empty code is
        // shown as-is.
        Note(when {
            d.code == "checksum" -> vm.t("dev_err_checksum")
            d.code.isNotEmpty() -> vm.t("dev_err_other", "e" to d.code)
            // Dividing by 1 shl 20 (1,048,576) turns bytes into mebibytes; for example, 5,242,880
            // bytes shows as 5.
            d.active -> vm.t("dev_progress", "d" to d.downloaded / (1 shl 20), "t" to d.total / (1 shl 20))
            vm.llm.isInstalled(m) -> vm.t("dev_installed")
            else -> vm.t("dev_not_installed")
        }, pad)
        ToggleRow(
            vm.t("dev_mobile"),
            vm.settings.aiDeviceMobileData,
            {
                vm.settings.aiDeviceMobileData = it
                // Incrementing tick forces the remembered free-storage figure above to be read
                // again.
                tick.intValue = tick.intValue + 1
            },
        )
    }
}
