/*
 * Draws seasonal decorations: a full-page layer of drifting particles and a garland band along the
 * top. Both composables return early without a theme, turn the theme's colours into a Color
 * palette, and run a loop bound to the RESUMED lifecycle state that advances a state value only
 * while festiveMayMove allows motion. The particle layer passes its phase and each index to
 * FestiveMath for placement, then draws each particle with particle, using the lazy normalised
 * paths or drawing directly. The garland shows a decoded image when there is one, otherwise a
 * sagging string hung with flags or blinking lights.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.weldera.chibiradio.data.FestiveTheme
import com.weldera.chibiradio.data.Garland
import com.weldera.chibiradio.data.Particles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Particle shapes in a normalised -1..1 box, scaled and rotated when drawn.
val maple: Path by lazy {
    PathParser().parsePathString(
        "M0,-1 L.18,-.64 L.42,-.78 L.36,-.3 L.6,-.52 L.68,-.38 L.96,-.42 L.86,-.16 L1,-.06 L.52,.32 L.58,.5 L.06,.44 L.06,.95 L-.06,.95 L-.06,.44 L-.58,.5 L-.52,.32 L-1,-.06 L-.86,-.16 L-.96,-.42 L-.68,-.38 L-.6,-.52 L-.36,-.3 L-.42,-.78 L-.18,-.64 Z",
    ).toPath()
}

val bat: Path by lazy {
    PathParser().parsePathString(
        "M0,-.12 L.1,-.36 L.16,-.2 C.3,-.1 .34,-.4 .4,-.46 C.66,-.42 .92,-.2 1,.22 C.84,.06 .7,.08 .62,.26 C.5,.1 .36,.12 .3,.28 C.2,.2 .1,.26 0,.46 C-.1,.26 -.2,.2 -.3,.28 C-.36,.12 -.5,.1 -.62,.26 C-.7,.08 -.84,.06 -1,.22 C-.92,-.2 -.66,-.42 -.4,-.46 C-.34,-.4 -.3,-.1 -.16,-.2 L-.1,-.36 Z",
    ).toPath()
}

val heart: Path by lazy {
    PathParser().parsePathString(
        "M0,.85 C-1.3,-.05 -.85,-.9 -.4,-.8 C-.15,-.76 0,-.55 0,-.4 C0,-.55 .15,-.76 .4,-.8 C.85,-.9 1.3,-.05 0,.85 Z",
    ).toPath()
}

/**
 * Built once on first use from ten points whose radius alternates between 1 and 0.42, so the star
 * has five points and five notches.
 */
val star: Path by lazy {
    Path().apply {
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) 1f else 0.42f
            // Starts straight up at -90 degrees and steps 36 degrees per point, so i=1 is an inner
            // point at -54 degrees.
            val a = -PI / 2 + i * PI / 5
            val x = (r * cos(a)).toFloat()
            val y = (r * sin(a)).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }
}

// Whether festive decorations may animate: not in battery saver and not when the
// system animator duration scale is 0. False when the settings can't be read.
fun festiveMayMove(ctx: Context): Boolean =
    runCatching {
        // A missing PowerManager counts as not in battery saver, because the comparison is with
        // true.
        val saver = ctx.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        // Falls back to 1 when the setting is absent, so only an explicit 0 stops motion.
        val scale = Settings.Global.getFloat(
            ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        )
        !saver && scale > 0f
    }.getOrDefault(false)

// [p] scaled by [r], rotated by [angle] degrees and centred on [at], filled with [color].
fun DrawScope.shape(p: Path, at: Offset, r: Float, angle: Float, color: Color) {
    val context = drawContext
    val savedSize = context.size
    context.canvas.save()
    try {
        with(context.transform) {
            translate(at.x, at.y)
            // Transforms apply to the path in reverse order: it is scaled first, then rotated
            // about its own centre, then moved to [at].
            rotate(angle, Offset.Zero)
            scale(r, r, Offset.Zero)
            this@shape.drawPath(p, color)
        }
    } finally {
        // Runs in finally so a failed draw still undoes the transform; the size is also put back
        // so later drawing sees the canvas size.
        context.canvas.restore()
        context.size = savedSize
    }
}

// The point [d] away from [from] in direction [rad] (radians).
fun polar(from: Offset, d: Float, rad: Double) =
    Offset(from.x + (d * cos(rad)).toFloat(), from.y + (d * sin(rad)).toFloat())

// A six-armed snowflake, each arm carrying a pair of barbs.
private fun DrawScope.snowflake(c: Offset, r: Float, rot: Float, color: Color) {
    // The stroke width is 17% of the radius but never thinner than one pixel.
    val w = (r * 0.17f).coerceAtLeast(1f)
    repeat(6) { i ->
        val a = Math.toRadians((rot + i * 60).toDouble())
        drawLine(color, c, polar(c, r, a), strokeWidth = w, cap = StrokeCap.Round)
        // The barbs branch off 58% of the way out each arm, at ±0.8 rad (about 46 degrees), and
        // are 36% of the radius long.
        val tip = polar(c, r * 0.58f, a)
        val barb = r * 0.36f
        drawLine(color, tip, polar(tip, barb, a + 0.8), strokeWidth = w, cap = StrokeCap.Round)
        drawLine(color, tip, polar(tip, barb, a - 0.8), strokeWidth = w, cap = StrokeCap.Round)
    }
}

// One ambient particle of the theme's [kind], placed and turned by [p]. Colours
// cycle through the palette; white becomes a visible tint on light backgrounds.
private fun DrawScope.particle(
    kind: Particles, i: Int, p: FestiveMath.P,
    colors: List<Color>, dark: Boolean,
) {
    // p.x and p.y are fractions of the canvas, and p.size scales a 9 dp base radius.
    val c = Offset(p.x * size.width, p.y * size.height)
    val r = 9.dp.toPx() * p.size
    val a = if (dark) 0.4f else 0.5f
    // The palette must not be empty, because the modulo would divide by zero.
    val base = colors[i % colors.size]
    val col = if (!dark && base == Color.White) Color(0xFFE08A93) else base
    when (kind) {
        Particles.SNOW -> snowflake(c, r, p.angle, (if (dark) Color(0xFFDCEBFF) else Color(0xFF6FA8EE)).copy(alpha = a + 0.05f))
        Particles.BATS -> {
            // Every third bat (i = 0, 3, 6, ...) takes the first palette colour; the others are a
            // violet chosen for the background.
            val bc = if (i % 3 == 0) colors[0] else if (dark) Color(0xFF8C7BB0) else Color(0xFF4A3B66)
            // Bats and hearts only tilt: dividing (angle - 180) by 9 turns an angle of 270 into 10
            // degrees, while hearts by 8 give 11.25.
            shape(bat, c, r * 1.5f, (p.angle - 180f) / 9f, bc.copy(alpha = a))
        }
        Particles.MAPLE -> shape(maple, c, r * 1.2f, p.angle, colors[0].copy(alpha = a))
        Particles.HEARTS -> shape(heart, c, r, (p.angle - 180f) / 8f, col.copy(alpha = a))
        Particles.STARS -> shape(star, c, r, p.angle, col.copy(alpha = a))
        Particles.FLOWERS -> {
            // Five petals spaced 72 degrees apart sit at 0.55 r from the centre, with a smaller
            // yellow disc drawn last so it sits over them.
            repeat(5) { k ->
                drawCircle(col.copy(alpha = a), r * 0.42f, polar(c, r * 0.55f, Math.toRadians((p.angle + k * 72f).toDouble())))
            }
            drawCircle(Color(0xFFFFE082), r * 0.34f, c)
        }
        Particles.CONFETTI -> {
            val context = drawContext
            val savedSize = context.size
            context.canvas.save()
            try {
                with(context.transform) {
                    translate(c.x, c.y)
                    rotate(p.angle, Offset.Zero)
                    // A 1.6 r × 0.9 r rectangle centred on the origin, so it spins about the
                    // particle's position.
                    this@particle.drawRect(col.copy(alpha = a), Offset(-r * 0.8f, -r * 0.45f), Size(r * 1.6f, r * 0.9f))
                }
            } finally {
                context.canvas.restore()
                context.size = savedSize
            }
        }
        Particles.NONE -> Unit
    }
}

// Drifting particles over the page in the theme's motif and colours. The phase
// advances while the lifecycle is resumed; when motion isn't allowed, it checks
// again every 10 s.
@Composable
fun FestiveBackground(theme: FestiveTheme?, modifier: Modifier = Modifier) {
    if (theme == null || theme.particles == Particles.NONE) return
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val colors = remember(theme) { theme.colors.map { Color(it) } }
    // The phase starts at 20, a multiple of 10, so the motion check runs on the very first frame.
    var state by remember { mutableFloatStateOf(20f) }
    LaunchedEffect(theme, owner) {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(FestiveMath.FRAME_MS)
            while (true) {
                if (
                    state.toInt() % 10 == 0 &&
                    !festiveMayMove(ctx)
                ) {
                    delay(10_000)
                } else {
                    // Wrapping at 3600 keeps the float bounded; the value after a wrap has a whole
                    // part of 0, which triggers a check again.
                    state = (state + 0.08f) % 3600f
                }
                delay(FestiveMath.FRAME_MS)
            }
        }
    }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds(),
    ) {
        // The particle count comes from the canvas size in dp, not pixels.
        val particles = FestiveMath.count(size.width / density, size.height / density)
        repeat(particles) { i ->
            particle(theme.particles, i, FestiveMath.particle(i, state), colors, C.dark)
        }
    }
}

// A garland band across the top: the image at [imagePath] when it decodes,
// otherwise the theme's string of flags or lights. Lights twinkle while the
// lifecycle is resumed.
@Composable
fun FestiveGarland(theme: FestiveTheme?, imagePath: String?, reserve: Dp = 22.dp) {
    if (theme == null) return
    // Decoded off the main thread, once per path.
    val picture by produceState<ImageBitmap?>(null, imagePath) {
        value = imagePath?.let {
            withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull()
            }
        }
    }
    picture?.let { pic ->
        Box(Modifier.fillMaxWidth().height(reserve + 10.dp), contentAlignment = Alignment.Center) {
            Image(
                bitmap = pic,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        return
    }
    // Checked only after the image case, so an image still shows when the theme has no garland.
    if (theme.garland == Garland.NONE) return

    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val colors = remember(theme) { theme.colors.map { Color(it) } }
    // Advances to rotate which lights are lit.
    var tick by remember { mutableIntStateOf(0) }
    if (theme.garland == Garland.LIGHTS) {
        LaunchedEffect(theme, owner) {
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                delay(FestiveMath.BLINK_MS)
                while (true) {
                    if (
                        festiveMayMove(ctx)
                    ) {
                        tick += 1
                    } else {
                        delay(10_000)
                    }
                    delay(FestiveMath.BLINK_MS)
                }
            }
        }
    }
    Canvas(Modifier.fillMaxWidth().height(reserve)) {
        // One emblem per 72 dp of width, at least two: 360 dp gives five emblems with a 72 dp
        // pitch.
        val emblems = (size.width / 72.dp.toPx()).toInt().coerceAtLeast(2)
        val pitch = size.width / emblems
        val sag = size.height * 0.36f
        val top = 1.dp.toPx()
        // The string: one quadratic arch per emblem.
        val line = Path().apply {
            moveTo(0f, top)
            repeat(emblems) {
                val x = it * pitch
                // Putting the control point at twice the sag makes each arch dip exactly sag below
                // top at its midpoint.
                quadraticTo(x + pitch / 2f, top + sag * 2f, (it + 1) * pitch, top)
            }
        }
        drawPath(
            line,
            color = if (C.dark) Color(0xFF6E8A72) else Color(0xFF2E6B3F),
            style = Stroke(width = 1.5f.dp.toPx()),
        )
        repeat(emblems * 4) { i ->
            val t = ((i % 4) + 0.5f) / 4f
            val x = (i / 4 + t) * pitch
            // This is the arch's own quadratic curve, so items sit on the string: t = 0.125 gives
            // top + 0.4375 sag.
            val y = top + sag * 4f * t * (1f - t)
            val color = colors[i % colors.size]
            if (theme.garland == Garland.LIGHTS) {
                // Two of every three lights are on, and each tick moves the unlit one along by one
                // position.
                val on = (tick + i) % 3 != 0
                val d = size.height * 0.14f
                // A dark socket/cap hanging from the string, then a lit (or dim) lens.
                drawRect(Color(0xFF5F6B63), Offset(x - d * 0.45f, y), Size(d * 0.9f, d * 0.7f))
                val lens = Offset(x, y + d * 1.6f)
                // A faint wider halo is drawn behind lit lenses only, and unlit lenses are drawn
                // at 45% alpha.
                if (on) drawCircle(color.copy(alpha = 0.28f), d * 1.7f, lens)
                drawOval(
                    if (on) color else color.copy(alpha = 0.45f),
                    Offset(x - d, lens.y - d * 1.15f),
                    Size(d * 2f, d * 2.3f),
                )
            } else {
                // A pennant: a flat-top triangle hanging from the string.
                val half = pitch / 4f * 0.36f
                val flag = Path().apply {
                    moveTo(x - half, y)
                    lineTo(x + half, y)
                    lineTo(x, y + size.height * 0.58f)
                    close()
                }
                drawPath(flag, color)
                // White flags get a grey outline on light backgrounds so they stay visible.
                if (color == Color.White && !C.dark) drawPath(flag, Color(0xFFB8BFCC), style = Stroke(width = 1.dp.toPx()))
            }
        }
    }
}
