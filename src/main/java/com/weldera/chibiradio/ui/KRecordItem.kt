/*
 * Row for one running recording showing station, elapsed time and file size; tapping stops it only
 * when it was started manually.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.player.SleepTimer
import com.weldera.chibiradio.rec.RecInfo
import com.weldera.chibiradio.rec.RecordingService

// Laufende Aufnahme; OK stoppt nur manuelle Aufnahmen, geplante zeigen keinen Stop-Hinweis.
@Composable
internal fun KRecordItem(screen: KScreen, info: RecInfo, vm: AppViewModel, ctx: Context) {
    KItem(
        screen = screen,
        id = "a" + info.key,
        title = "● " + info.station,
        subtitle = SleepTimer.format(info.elapsedMs) + " · " + sizeText(info.bytes, vm.lang)
            + (if (!info.scheduled) " · OK: " + vm.t("stop_rec") else ""),
        onClick = remember(info, ctx) {
            {
                // Scheduled recordings ignore the tap, which matches the subtitle offering the
                // stop hint only for manual ones.
                if (!info.scheduled) RecordingService.stopManual(ctx)
            }
        },
    )
}
