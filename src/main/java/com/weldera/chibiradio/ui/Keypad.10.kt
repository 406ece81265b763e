package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.UrlCheck
import com.weldera.chibiradio.player.SleepTimer
import com.weldera.chibiradio.rec.RecordingHub

// Shows the result of probing a stream URL; nothing while no probe result exists.
@Composable
fun ProbeText(vm: AppViewModel, url: String) {
    // A blank URL is never flagged bad, and a bad URL outranks any probe result, so an earlier
    // successful probe is not shown for a malformed URL.
    val bad = url.isNotBlank() && UrlCheck.check(url) is UrlCheck.Result.Bad
    val probe = vm.probe
    val text = when {
        bad -> vm.t("my_bad_url")
        // This return leaves the composable, so nothing is drawn while the URL is not bad and no
        // probe result exists.
        probe == null -> return
        // With name "Jazz", bitrate 128 and HLS, this reads my_ok · Jazz · 128 kbps · HLS, using
        // the translated strings. A zero bitrate or blank name drops its part.
        probe.ok -> vm.t("my_ok") +
                (if (probe.name.isNotBlank()) " · ${probe.name}" else "") +
                (if (probe.bitrate > 0) " · ${probe.bitrate} ${vm.t("kbps")}" else "") +
                (if (probe.hls) " · HLS" else "")
        else -> vm.t("my_fail")
    }
    Text(
        text, modifier = Modifier.fillMaxWidth().padding(6.dp),
        color = if (probe?.ok == true && !bad) C.green else C.warn,
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
}

// ===== Player =====
@Composable
fun KPlayer(vm: AppViewModel) {
    val current = vm.current
    val screen = KScreen.PLAYER
    // Only the recording keyed "manual" counts, so other active recordings leave this false.
    val isRecording = RecordingHub.active.collectAsState().value.any { it.key == "manual" }
    Column(
        modifier = Modifier.fillMaxSize().background(C.navy),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        if (current == null) {
            Text(vm.t("stopped"), color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
        } else {
            // CONNECTING counts as playing for the controls, while the status colour below turns
            // green only for PLAYING.
            val playing = vm.playState == PlayState.PLAYING || vm.playState == PlayState.CONNECTING
            // статус КАПСОМ, жирным
            val st = statusText(vm).uppercase()
            Text(st, color = if (vm.playState == PlayState.PLAYING) C.green else C.onDark,
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp))
            Text(current.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp))
            if (vm.title.isNotBlank())
                Text(vm.title, color = C.onDark, fontSize = 15.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 8.dp))
            VizBars(vm, 14.dp, Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
            if (vm.sleepLeftMs > 0) {
                Text(vm.t("sleep_left", "t" to SleepTimer.format(vm.sleepLeftMs)),
                    color = C.star, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 8.dp))
            }
            val listState = rememberKList(vm, screen)
            // weight(1f) gives the list the height left under the header, so it scrolls instead of
            // pushing past the screen.
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 4.dp), state = listState) {
                item { playerTop(screen, playing, vm) }
                item { playerStation(screen, vm, current) }
                item { playerManual(screen, isRecording, vm) }
                item { playerActions(screen, vm) }
                if (current.isCustom()) item { playerCustom(screen, vm, current) }
                item { playerFooter(screen, vm) }
                vm.dead?.let { item { playerDead(screen, vm, it) } }
                item { playerBottom(vm) }
            }
        }
    }
}
