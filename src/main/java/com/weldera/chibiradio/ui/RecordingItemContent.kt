/*
 * Draws one active recording as a rounded red card in a lazy list, reading the entry at index as a
 * RecInfo. A dot and a label mark the recording as scheduled or started now, followed by the
 * station name. The detail line joins the elapsed time from SleepTimer.format with the size text
 * from sizeText for the given lang. It adds the translated "reconnecting" note only while the
 * recorder state is RECONNECTING. Labels come from vm.t keys, and manual recordings also get a
 * stop button that passes the stop request to RecordingService.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.player.SleepTimer
import com.weldera.chibiradio.rec.RecInfo
import com.weldera.chibiradio.rec.Recorder
import com.weldera.chibiradio.rec.RecordingService

/**
 * lang is used only for the size text, and ctx only for the stop button's service intent.
 */
@Composable
fun LazyItemScope.RecordingItemContent(
    items: List<Any?>,
    index: Int,
    lang: String,
    vm: AppViewModel,
    ctx: Context,
) {
    // The unchecked cast throws ClassCastException if the entry is not a RecInfo, so callers must
    // pass a list of RecInfo here.
    val r: RecInfo = items[index] as RecInfo
    // Modifier order shapes the card: the first padding spaces cards apart outside the clip, the
    // clipped background and border share the 18.dp corners, and the last 16.dp padding insets the
    // content within the border.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp)).background(C.redBg)
            .border(1.dp, C.redLine, RoundedCornerShape(18.dp)).padding(16.dp),
        content = {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, content = {
                Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(C.red))
                Text(
                    text = "  " + vm.t(if (r.scheduled) "schedule" else "rec_now"),
                    color = C.redText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            })
            Text(
                text = r.station,
                color = C.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = SleepTimer.format(r.elapsedMs) + " · " + sizeText(r.bytes, lang)
                        + (if (r.state == Recorder.State.RECONNECTING) " · " + vm.t("reconnecting") else ""),
                color = C.text,
                fontWeight = FontWeight.SemiBold
            )
            if (!r.scheduled) {
                // Only manual recordings get a stop button. It sends ACTION_STOP to
                // RecordingService through startService instead of changing state here.
                Surface(
                    onClick = {
                        ctx.startService(
                            Intent(
                                ctx,
                                RecordingService::class.java
                            ).setAction(RecordingService.ACTION_STOP)
                        )
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    shape = RoundedCornerShape(15.dp),
                    color = C.card,
                    border = BorderStroke(1.dp, C.redLine)
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = 12.dp,
                            vertical = 8.dp
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label joins the translations of "stop" and "rec" with one space, so
                        // each key needs its own translation.
                        Text(
                            text = vm.t("stop") + " " + vm.t("rec"),
                            modifier = Modifier.padding(start = 4.dp),
                            color = C.redText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        })
}
