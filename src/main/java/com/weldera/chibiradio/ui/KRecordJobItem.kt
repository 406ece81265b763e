/*
 * Read-only row for a planned recording job showing station name, its time and a translated
 * status; tapping does nothing.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import com.weldera.chibiradio.rec.Job

@Composable
internal fun KRecordJobItem(screen: KScreen, j: Job, vm: AppViewModel) {
    KItem(screen = screen, id = "j" + j.id, title = j.station.name,
        subtitle = jobWhen(vm, j) + " · " + vm.t("job_" + j.status), onClick = {})
}
