/*
 * Placeholder row shown only while no recording is running; it reads the active list's State, so
 * it recomposes when that list changes.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.rec.RecInfo

@Composable
internal fun KRecordsEmptyItem(screen: KScreen, vm: AppViewModel, active: State<List<RecInfo>>) {
    if (active.value.isEmpty()) KItem(
        screen = screen,
        id = "none",
        title = vm.t("no_files"),
        onClick = {},
    )
}
