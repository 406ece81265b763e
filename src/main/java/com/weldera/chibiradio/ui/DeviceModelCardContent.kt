package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class DeviceModelCardContent(
    private val vm: AppViewModel,
    private val tick: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ToggleRow(
            vm.t("dev_mobile"),
            vm.settings.aiDeviceMobileData,
            {
                vm.settings.aiDeviceMobileData = it
                // Incrementing tick changes a state value, so composables reading tick recompose
                // after the setting is written.
                tick.intValue = tick.intValue + 1
            },
        )
    }
}
