package com.weldera.chibiradio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.weldera.chibiradio.player.BarSmoother
import com.weldera.chibiradio.player.Spectrum
import com.weldera.chibiradio.player.Viz

/**
 * Live spectrum bars, decorative. On the frame clock, at most every ~33 ms, takes
 * a sample snapshot, computes the spectrum and eases the bars; when stopped they
 * decay to zero. Hidden entirely when the viz is off or not available.
 */
@Composable
fun VizBars(vm: AppViewModel, height: Dp, modifier: Modifier = Modifier) {
    // Returning here drops the remembered state, so bars restart from zero when shown again.
    if (!vm.vizOn || !Viz.available) return
    val playing = vm.playState == PlayState.PLAYING

    val spectrum = remember { Spectrum() }
    val smoother = remember { BarSmoother() }
    val samples = remember { FloatArray(Viz.FFT) }
    // Its length of 28 must match the bar count drawn below.
    val target = remember { FloatArray(Viz.BARS) }
    // Animation pump: a state tick invalidates the Canvas each processed frame.
    val tick = remember { mutableIntStateOf(0) }
    val uuid = vm.current?.uuid

    // Restarts on a play-state or station change; last starts at 0, so the first frame is always
    // processed.
    LaunchedEffect(playing, uuid) {
        var last = 0L
        while (true) {
            val now = withFrameNanos { it }
            if (now - last >= 33_000_000L) { // ~30 fps
                last = now
                // A failed snapshot is treated like being stopped, so the bars decay instead of
                // freezing.
                if (playing && Viz.snapshot(samples)) {
                    spectrum.compute(samples, Viz.sampleRate, target)
                    smoother.step(target)
                } else {
                    smoother.step(null)
                }
                tick.intValue++
                // Stop the loop once stopped and fully settled.
                if (!playing && smoother.idle()) break
            }
        }
    }

    Canvas(modifier.fillMaxWidth().height(height)) {
        tick.intValue // read to track invalidation
        val gap = 2.dp.toPx()
        // 28 bars share 27 gaps, e.g. width 300 px with a 4 px gap gives (300 - 108) / 28 ≈ 6.86
        // px per bar.
        val bw = (size.width - (Viz.BARS - 1) * gap) / Viz.BARS
        val grad = Brush.verticalGradient(listOf(C.blueL, C.blue), 0f, size.height)
        for (i in 0 until Viz.BARS) {
            // The 1.5 px floor keeps a visible stub when a bar is at zero.
            val h = maxOf(smoother.value[i] * size.height, 1.5f)
            drawRoundRect(
                brush = grad,
                topLeft = Offset(i * (bw + gap), size.height - h),
                size = Size(bw, h),
                cornerRadius = CornerRadius(bw / 3f, bw / 3f),
            )
        }
    }
}
